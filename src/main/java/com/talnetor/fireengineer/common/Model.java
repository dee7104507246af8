/*
 * Groups the app's data classes as nested classes of one interface, which makes each of them
 * public and static. All are public-field holders. SecondLevelMenu and User also implement
 * Parcelable, so they can be written into a Parcel and rebuilt from it. GridModel's tag is what
 * GridItemDecoration groups its grid by, and TestData gathers page and grid lists with answer
 * counts.
 */
package com.talnetor.fireengineer.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public interface Model {

    /**
     * If Gson fills a class like this, as HttpUtil.asyncRequest does for the class it is given, it
     * matches JSON keys to field names, so a renamed field silently stays at its default.
     */
    class UserInfo {
        public UserInfoMenu menuList;
        public UserInfoMember usermember;
        public int status;
        public String newDate;
    }

    class UserInfoMenu {
        public String id;
        public String faceImg;
        public String mac;
        public String userName;
        public String nickName;
        public int role;
    }

    class UserInfoMember {
        public String member_date;
    }

    /**
     * When filled by Gson, a list whose key is missing stays null rather than empty.
     */
    class Resources {
        public List<Title> titleList;
        public List<Section> sectionList;
        public List<SubjectLevel> subejctLevelList;
        public List<Year> yearList;
    }

    /**
     * Each answerX1 string pairs with the int answerX2 of the same letter, A to E.
     */
    class Title {
        public int id;
        public int year_id;
        public int subject_levelId;
        public int subject_id;
        public int section_id;
        public int special_id;
        public int chooseStatus;
        public String tname;
        public String answer_img;
        public String answerExplain;
        public String answerA1;
        public int answerA2;
        public String answerB1;
        public int answerB2;
        public String answerC1;
        public int answerC2;
        public String answerD1;
        public int answerD2;
        public String answerE1;
        public int answerE2;
        public String explain_img;
    }

    class Section {
        public int id;
        public int subject_levelId;
        public String section_name;
        public int subjectId;
    }


    class Subject {
        public int id;
        public String subject_name;
        public String grade;
        public int status;
    }

    class ShortAnswer {
        public int id;
        public String titleAnswer;
        public String titleImg;
        public String question;
        public String questionImg;
        public String answerImg;
        public String titleName;
        public String titleLevel;
        public int type;
        public int subject_id;
        public int subject_levelId;
        public int year_id;
    }

    class Year {
        public int id;
        public String year_name;
    }

    class SubjectLevel {
        public int id;
        public String subject_name;
    }

    /**
     * 检测数据库是否有更新(新版本)
     */
    class CheckDatabaseVersion {
        public int status;
        public CheckDatabaseVersionMenu userBean;
    }

    class CheckDatabaseVersionMenu {
        public int status;
        public String versionName;
        public String msg;
    }

    /**
     * 查找app是否有新版本
     */
    class AppVersionData {
        public int status;
        public AppVersionMenu userBean;
    }

    class AppVersionMenu {
        public int status;
        public String versionName;
        public String msg;
    }

    /**
     * 意见反馈返回的内容
     */
    class FeedBackData {
        public List<FeedbackMenu> results;
        public int status;
    }

    class FeedbackMenu {
        public int bugId;
        public int status;
        public int parent_cid;
        public int from_uid;
        public String content;
        public String createDate;
        public List<FeedbackAdminReply> imgs;
    }

    class FeedbackAdminReply {
        public int bugId;
        public int status;
        public int parent_cid;
        public int from_uid;
        public int content;
        public int createDate;
    }

    class AboutVIP {
        public int status;
        public AboutVIPMenu userBean;
    }

    class AboutVIPMenu {
        public int inspectStatus;
    }

    /**
     * 第二级菜单表
     */
    class SecondLevelMenu implements Parcelable {
        public int id;
        public int levelId;
        public short type;
        public int resId;
        public int backgroundId;
        public String title;
        public String subtitle;
        public int totalQuestion;
        public int doneQuestion;
        public int personCount;
        public boolean expand;

        public SecondLevelMenu() {
        }

        /**
         * Reads in exactly the order writeToParcel writes; a Parcel keeps no field names, so both
         * methods must change together.
         */
        protected SecondLevelMenu(Parcel in) {
            id = in.readInt();
            levelId = in.readInt();
            // type is written with writeInt and narrowed back to short here.
            type = (short) in.readInt();
            resId = in.readInt();
            backgroundId = in.readInt();
            title = in.readString();
            subtitle = in.readString();
            totalQuestion = in.readInt();
            doneQuestion = in.readInt();
            personCount = in.readInt();
            // expand travels as one byte, and any non-zero byte reads as true.
            expand = in.readByte() != 0;
        }

        /**
         * Android finds this static CREATOR field by name to rebuild single objects and arrays
         * from a Parcel.
         */
        public static final Creator<SecondLevelMenu> CREATOR = new Creator<SecondLevelMenu>() {
            @Override
            public SecondLevelMenu createFromParcel(Parcel in) {
                return new SecondLevelMenu(in);
            }

            @Override
            public SecondLevelMenu[] newArray(int size) {
                return new SecondLevelMenu[size];
            }
        };

        @Override
        public int describeContents() {
            // 0 means no file descriptors are among the contents.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(levelId);
            dest.writeInt(type);
            dest.writeInt(resId);
            dest.writeInt(backgroundId);
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeInt(totalQuestion);
            dest.writeInt(doneQuestion);
            dest.writeInt(personCount);
            dest.writeByte((byte) (expand ? 1 : 0));
        }
    }

    /**
     * 用户数据操作section
     */
    class MeItem {
        public int iconId;
        public String title;
        public View.OnClickListener click;
    }

    /**
     *  常用数据集合存储
     */
    class PageModel {
        public int id;
        public String question;
        public String questionImage;
        public List<Options> options;
        public LinkedList<CorrectOptions> correctOptions;
        public boolean singleChoiceQuestion;
        public String explain;
        public String explainImage;
        public byte status;
        public String errorId;
        public int tErrorCorrectCount;
        public String favoritesId;
        public String recordId;
    }

    class CorrectOptions {
        public char optionsHead;
        public String content;

        public CorrectOptions(char optionsHead, String content) {
            this.optionsHead = optionsHead;
            this.content = content;
        }
    }

    class Options {
        public String content;
        public boolean correct;
        public boolean selected;
    }

    class GridModel {
        /**
         * Must not be null: GridItemDecoration compares it with equals and draws it as a label.
         */
        public String tag;
        public byte status;
    }

    class TestData {
        public int totalQuestion;
        public int correctCount;
        public int errorCount;
        public List<PageModel> pageModels;
        public List<GridModel> gridModels;
    }

    class User implements Parcelable {
        public String userId;
        public String nickname;
        public String avatarUrl;
        public String phone;
        public String uuid;
        public int answerCount;
        public int answerCorrectCount;
        public int simulationCount;
        public int simulationCorrectCount;

        public User() {
        }

        /**
         * Reads the five strings and four counters in the order writeToParcel writes them.
         */
        protected User(Parcel in) {
            userId = in.readString();
            nickname = in.readString();
            avatarUrl = in.readString();
            phone = in.readString();
            uuid = in.readString();
            answerCount = in.readInt();
            answerCorrectCount = in.readInt();
            simulationCount = in.readInt();
            simulationCorrectCount = in.readInt();
        }

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId);
            dest.writeString(nickname);
            dest.writeString(avatarUrl);
            dest.writeString(phone);
            dest.writeString(uuid);
            dest.writeInt(answerCount);
            dest.writeInt(answerCorrectCount);
            dest.writeInt(simulationCount);
            dest.writeInt(simulationCorrectCount);
        }
    }
}
