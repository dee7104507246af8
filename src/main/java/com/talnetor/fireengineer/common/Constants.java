/*
 * Holds app-wide values: two mutable login fields that FunctionSet.queryUserInfo writes and
 * vipStatus reads, bundle and preference key strings, server addresses, SQLite table names, and
 * several groups of bit flags. The flags in each group are meant to be OR'd together and tested
 * with the matching mask or filter constant, so every flag in a group keeps a distinct bit.
 */
package com.talnetor.fireengineer.common;

public class Constants {
    /**
     * Mutable global, not final: queryUserInfo sets it to the logged-in user's id, and vipStatus
     * copies it before sending it to the server.
     */
    public static String USER_ID = "";
    /**
     * queryUserInfo sets this true when a row with login_status = 1 exists and false otherwise;
     * vipStatus does nothing while it is false.
     */
    public static boolean IS_LOGIN = false;

    public static final String KEY_CHANGE_NAME = "key_change_name";
    public static final String KEY_USER_INFO = "key_user_info";
    public static final String KEY_STATUS_BAR_HEIGHT = "key_status_bar_height";
    public static final String KEY_TITLE_ID = "key_title_id";
    public static final String KEY_SECOND_PARCELABLE = "key_second_parcelable";
    public static final String KEY_WINDOW_HEIGHT = "window_height";
    public static final String KEY_WINDOW_WIDTH = "window_width";
    public static final String KEY_VIP_STATUS = "key_vip_status";
    public static final String KEY_VIP_VISIBLE = "key_vip_visible";
    public static final String KEY_QUERY_TYPE = "key_query_type";
    public static final String KEY_SECOND_LIST_TYPE = "second_list_type";
    public static final String KEY_APK_DIR = "key_apk_dir";
    public static final String KEY_SECOND_LEVEL_TITLE = "title";
    public static final String KEY_ABOVE_VERSION = "above_version";

    public static final String APP_VERSION = "1.0.0";
    public static final int VERSION_CODE = 1;
    /**
     * ANSWERED 0x1, ERROR 0x2 and BEFORE_ANSWERED 0x4 make up the answer mask 0x7, while FAVORITES
     * 0x8 sits outside it. Masking a status of 0x9 with PAGE_STATUS_ANSWER_MASK therefore gives
     * 0x1: the favorites bit is cleared and the answer state is kept.
     */
    public static final byte PAGE_STATUS_ANSWERED = 0x1;
    public static final byte PAGE_STATUS_ERROR = 0x2;
    public static final byte PAGE_STATUS_BEFORE_ANSWERED = 0x4;
    public static final byte PAGE_STATUS_ANSWER_MASK = PAGE_STATUS_ANSWERED | PAGE_STATUS_ERROR | PAGE_STATUS_BEFORE_ANSWERED;
    public static final byte PAGE_STATUS_FAVORITES = 0x8;

    public static final int APP_VERSION_NUM = 100;

    /**
     * Category ids are negative, and each TYPE_ constant below is an alias with the same value, so
     * the two sets compare equal.
     */
    public static final int CATEGORY_WRONG = -1;
    public static final int CATEGORY_FAVORITES = -2;
    public static final int CATEGORY_HIGH_FREQUENCY = -3;
    public static final int CATEGORY_CHAPTER = -4;
    public static final int CATEGORY_ZHENTI = -5;
    public static final int CATEGORY_RANDOM = -6;



    public static final int TYPE_WRONG = CATEGORY_WRONG;

    public static final int TYPE_FAVORITES = CATEGORY_FAVORITES;

    public static final int TYPE_HIGH_FREQUENCY = CATEGORY_HIGH_FREQUENCY;

    public static final int TYPE_CHAPTER = CATEGORY_CHAPTER;

    public static final int TYPE_ZHENTI = CATEGORY_ZHENTI;

    public static final int TYPE_RANDOM = CATEGORY_RANDOM;

    /**
     * 这个值用于记录状态栏的状态类型并结合重设， 不需要考虑 finally 常量<br>
     * FLAG_STATUS_BAR_TRANSPARENT_BACKGROUND ----> 状态栏背景透明 <br>
     * FLAG_STATUS_BAR_LIGHT_BACKGROUND ------> 状态栏背景亮色 <br>
     * FLAG_STATUS_BAR_BLACK_FOREGROUND ------> 状态栏图标显示黑色<br>
     * FLAG_STATUS_BAR_LIGHT_FOREGROUND ------> 状态栏图标显示白色<br>
     * FLAG_STATUS_BAR_BACKGROUND_REVERSE ----> 状态栏背景
     */
    public static final int FLAG_STATUS_BAR_TRANSPARENT_BACKGROUND = 0x1;
    public static final int FLAG_STATUS_BAR_LIGHT_BACKGROUND = 0x2;
    public static final int FLAG_STATUS_BAR_BACKGROUND_REVERSE = 0x8;
    public static final int FLAG_STATUS_BAR_LIGHT_FOREGROUND = 0x10;
    public static final int FLAG_STATUS_BAR_BLACK_FOREGROUND = 0x20;
    /**
     * FLAG_DELAYED takes 0x4, the gap between the background flags and BACKGROUND_REVERSE, so it
     * shares no bit with any status bar flag.
     */
    public static final int FLAG_DELAYED = 0x4;
    public static final int FLAG_STATUS_BAR_FOREGROUND_REVERSE = 0x80;
    /**
     * Each filter keeps one half of a flag word: BG_FILTER is 0x3 and FG_FILTER is 0x30. For 0x21
     * (transparent background, black foreground) they give 0x1 and 0x20.
     */
    public static final int FLAG_STATUS_BG_FILTER = FLAG_STATUS_BAR_TRANSPARENT_BACKGROUND | FLAG_STATUS_BAR_LIGHT_BACKGROUND;
    public static final int FLAG_STATUS_FG_FILTER = FLAG_STATUS_BAR_BLACK_FOREGROUND | FLAG_STATUS_BAR_LIGHT_FOREGROUND;


    public static final String TEST_URL = "http://192.168.1.106:8080/fireEngineer/";
    public static final String BASE_URL = "http://api.example:8082/fireEngineer/";
    public static final String APK_DOWNLOAD_URL = "http://api.example:8082/fe.apk";


    /**
     * Table names are substituted into SQL text, as queryUserInfo does with TABLE_USER.
     */
    public static final String TABLE_USER = "t_user";
    public static final String TABLE_QUESTION = "t_question";
    public static final String TABLE_SECTION = "t_section";
    public static final String TABLE_FAVORITES = "t_favorites";
    public static final String TABLE_RANDOM = "t_random";
    public static final String TABLE_WRONG = "t_wrong";
    public static final String TABLE_HIGH_LEVEL = "t_high_frequency_level";
    public static final String TABLE_YEAR = "t_year";
    public static final String TABLE_RECORDS = "t_records";
    public static final String TABLE_VERSION = "t_version";

}
