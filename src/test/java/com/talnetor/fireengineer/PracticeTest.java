package com.talnetor.fireengineer;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.StackLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.talnetor.fireengineer.Screen.tap;
import static com.talnetor.fireengineer.Screen.waitFor;
import static com.talnetor.fireengineer.Screen.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Practice from the home page, against the stand-in server and its bank. */
public class PracticeTest extends AppTestBase {
    private static final String Q1 = "建筑高度大于多少米的住宅建筑属于一类高层住宅建筑？";   // 建筑防火, 2023, single, C
    private static final String Q2 = "下列设施中，属于防火分隔设施的有哪些？";               // 建筑防火, multiple, A B C
    private static final String Y2023 = "2023年一级消防工程师《技术实务》真题";

    // ---- the practice screens ----

    @Test
    public void highFrequencyLevelsExpandAndGateRowsBehindVip() {
        // Opening the list fetches the member status. The preset account is not a member here.
        start();
        openList("高频数据", "高频考点");
        String screen = Screen.text();
        assertTrue(screen, screen.contains("消防安全技术实务") && screen.contains("消防安全技术综合能力"));
        assertTrue(screen, screen.contains("高频错题") && screen.contains("已做0 / 共3"));
        tap("消防安全技术综合能力");
        Screen.settle(600);
        // Two rows, not four, means only level 2's rows are on screen.
        assertEquals("level 2's rows replace level 1's", 2, countText("已做0 / 共3"));
        tap("高频考点");
        assertTrue(Screen.text().contains("需要会员才能查看"));
        assertNull("no answering screen", Screen.top().findViewById(R.id._pager));
        tap("现在开通");
        Screen.settle(400);
        assertNotNull("the payment page", Screen.top().findViewById(R.id._web));
        // The refused row and the payment page record no answers.
        assertEquals(0, count("SELECT COUNT(*) FROM t_records"));
    }

    @Test
    public void chapterSectionsOpenTheirQuestionsAndCountWhatWasDone() {
        start();
        openList("章节练习", "建筑防火");
        assertTrue(Screen.text().contains("消防设施与灭火剂"));
        openQuestions("建筑防火");
        assertEquals(Q1, question());
        assertEquals("1/3", text(R.id._total_answer));
        answer(true);
        back();
        // Chapter answers are saved with category -4 once the answering screen is left.
        waitFor("the record", () -> count("SELECT COUNT(*) FROM t_records WHERE category = -4 AND error = 0") == 1);
        back();
        back();
        openList("章节练习", "已做1 / 共3");
        // A right chapter answer raises both answer_count and answer_correct_count.
        assertEquals(1, count("SELECT answer_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
        assertEquals(1, count("SELECT answer_correct_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
    }

    @Test
    public void pastExamYearsOpenTheirQuestionsAndCountAsSimulations() {
        start();
        openList("真题练习", Y2023);
        assertTrue(Screen.text().contains("2024年一级消防工程师《技术实务》真题"));
        openQuestions(Y2023);
        assertEquals(Q1, question());
        answer(false);
        assertEquals("1", text(R.id._error));
        back();
        // Past-exam answers use category -5.
        waitFor("the record", () -> count("SELECT COUNT(*) FROM t_records WHERE category = -5 AND error = 1") == 1);
        back();
        back();
        openList("真题练习", "已做1 / 共3");
        assertEquals(1, count("SELECT COUNT(*) FROM t_wrong"));
        // Past exams count as simulations and leave answer_count alone.
        assertEquals(1, count("SELECT simulation_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
        assertEquals(0, count("SELECT simulation_correct_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
        // 2024's one single choice heads its own row of the sheet, its two multiple choices the next
        openQuestions("2024年一级消防工程师《技术实务》真题");
        assertEquals(gridCell(1).getTop(), gridCell(2).getTop());
    }

    @Test
    public void randomLevelRowsOpenTheRandomQuestions() {
        start();
        openList("随机练习", "消防安全技术综合能力");
        assertFalse("no expanding rows", Screen.text().contains("已做"));
        openQuestions("消防安全技术综合能力");
        // The total comes from the t_random rows for level 2, drawn when the bank was saved.
        int random = count("SELECT COUNT(*) FROM t_random b INNER JOIN t_question a ON a.id = b.title_id WHERE a.high_frequency_level = 2");
        assertEquals("1/" + random, text(R.id._total_answer));
        assertEquals(2, count("SELECT high_frequency_level FROM t_question WHERE questions = ?", question()));
        answer(true);
        back();
        waitFor("the record", () -> count("SELECT COUNT(*) FROM t_records WHERE error = 0") == 1);
        assertEquals(1, count("SELECT answer_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
    }

    @Test
    public void answeringShowsResultsExplanationGridAndSavesOnBack() {
        start();
        openList("章节练习", "建筑防火");
        openQuestions("建筑防火");
        answer(true);
        assertEquals("1", text(R.id._correct));
        assertEquals("0", text(R.id._error));
        String page = Screen.textOf(page());
        // Answering shows the correct option and the explanation.
        assertTrue(page, page.contains("C : ") && page.contains("54m") && page.contains("大于54m时为一类高层住宅建筑"));
        goTo(2);
        assertEquals(Q2, question());
        assertEquals("3/3", text(R.id._total_answer));
        // The sheet's first cell is marked right.
        assertEquals(R.drawable.grid_correct_background, background(gridCell(0)));
        tap(Screen.top().findViewById(R.id._favorites));
        answer(false);
        assertEquals("1", text(R.id._error));
        back();
        // Records are written only on back: one per answered question.
        waitFor("the records", () -> count("SELECT COUNT(*) FROM t_records WHERE category = -4") == 2);
        assertEquals(1, count("SELECT COUNT(*) FROM t_records a INNER JOIN t_question q ON q.id = a.title_id WHERE q.questions = ? AND a.error = 1", Q2));
        assertEquals(1, count("SELECT COUNT(*) FROM t_wrong"));
        assertEquals(1, count("SELECT COUNT(*) FROM t_favorites f INNER JOIN t_question q ON q.id = f.title_id WHERE q.questions = ?", Q2));
        assertEquals(2, count("SELECT answer_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
        assertEquals(1, count("SELECT answer_correct_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
    }

    @Test
    public void wrongTileAsksToLogInThenPractisesTheWrongQuestions() {
        launchWithBank();
        tap("错题");
        waitForText("需要登录~");
        // Closing the login prompt opens the login page directly.
        tap("确定");
        Screen.settle(400);
        EditText captcha = Screen.view(R.id._captcha);
        captcha.setText("21847351");
        tap(Screen.view(R.id._login));
        waitFor("the login page to close", () -> Constants.IS_LOGIN && activity.findViewById(R.id._login) == null);
        answerInChapter(false);
        tap("错题");
        waitFor("the wrong questions", () -> page() != null);
        assertEquals(Q1, question());
        assertEquals("1/1", text(R.id._total_answer));
        answer(true);
        back();
        // A right answer during wrong-question practice raises correct_count and saves a category
        // -1 record.
        waitFor("the right answer counted", () -> count("SELECT correct_count FROM t_wrong") == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM t_records WHERE category = -1 AND error = 0"));
    }

    @Test
    public void favouritesOpenFromTheUserPage() {
        start();
        openList("章节练习", "建筑防火");
        openQuestions("建筑防火");
        tap(Screen.top().findViewById(R.id._favorites));
        back();
        waitFor("the favourite", () -> count("SELECT COUNT(*) FROM t_favorites") == 1);
        back();
        back();
        openUserPage();
        tap("我的收藏");
        waitFor("the favourites", () -> page() != null);
        assertEquals(Q1, question());
        assertEquals("1/1", text(R.id._total_answer));
        assertTrue(((CheckBox) Screen.top().findViewById(R.id._favorites)).isChecked());
        answer(true);
        back();
        // Favourites practice uses category -2, and answering keeps the favourite.
        waitFor("the record", () -> count("SELECT COUNT(*) FROM t_records WHERE category = -2") == 1);
        assertEquals("still one favourite", 1, count("SELECT COUNT(*) FROM t_favorites"));
    }

    @Test
    public void reportOpensTheFeedbackEditorWithTheQuestion() {
        start();
        openList("章节练习", "建筑防火");
        openQuestions("建筑防火");
        answer(true);
        tap(Screen.top().findViewById(R.id._report));
        Screen.settle(300);
        // The editor opened from a question is prefilled with that question's text.
        assertTrue(Screen.text(), Screen.text().contains("您反馈的题目：\n\n" + Q1));
        EditText opinion = Screen.view(R.id._feedback_content);
        opinion.setText("选项有误");
        tap("提交");
        waitForText("感谢您的反馈！");
        tap("确定");
        Screen.settle(600);
        assertEquals("back on the question", Q1, question());
        back();
        waitFor("the record", () -> count("SELECT COUNT(*) FROM t_records WHERE category = -4") == 1);
        // a later feedback from the help page is about no question
        back();
        back();
        openUserPage();
        tap("帮助与反馈");
        waitForText("写反馈");
        tap("写反馈");
        assertFalse(Screen.text(), Screen.text().contains("您反馈的题目"));
        Screen.<EditText>view(R.id._feedback_content).setText("希望增加夜间模式");
        tap("提交");
        waitForText("感谢您的反馈！");
        // A feedback from the help page is sent with title id "0".
        assertEquals("0", StubServer.lastFeedbackTitleId());
    }

    @Test
    public void userPageShowsCountsAndTheAvatarViewerClosesOnDragDown() {
        start();
        answerInChapter(true);
        openUserPage();
        String screen = Screen.text();
        assertTrue(screen, screen.contains("用户0000") && screen.contains("1\n答题 : 正确率100%")
                && screen.contains("0\n真题答题 : 平均分0"));
        for (String row : new String[]{"开通会员", "我的收藏", "清除缓存"}) {
            assertTrue(row, screen.contains(row));
        }
        assertEquals(1, count("SELECT answer_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
        View viewer = Screen.view(R.id._picture_view_parent);
        tap(Screen.view(R.id._avatar));
        Screen.settle(300);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        View picture = Screen.view(R.id._picture_view);
        int top = picture.getTop();
        viewer.requestLayout();
        Screen.settle(50);
        // The viewer keeps the picture where it was across a relayout.
        assertEquals("a later layout pass leaves the picture in place", top, picture.getTop());
        // Dragging down by the window's full height closes the viewer.
        drag(viewer, 10, 10 + activity.getWindow().getDecorView().getHeight());
        Screen.settle(500);
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void clearingRecordsEmptiesThemAndZeroesTheCounts() {
        start();
        answerInChapter(false);
        openUserPage();
        tap("清除缓存");
        assertTrue(Screen.text().contains("即将清除您的所有答题记录"));
        tap("OK");
        assertEquals(0, count("SELECT COUNT(*) FROM t_records"));
        assertEquals(0, count("SELECT answer_count FROM t_user WHERE user_id = ?", Constants.USER_ID));
        assertTrue(Screen.text(), Screen.text().contains("0\n答题"));
        assertFalse(Screen.text().contains("1\n答题"));
    }

    @Test
    public void paymentPageLoadsWithTheUserAndHandsWeChatLinksOn() {
        start();
        openUserPage();
        tap("开通会员");
        Screen.settle(300);
        WebView web = Screen.top().findViewById(R.id._web);
        // The payment page is loaded with the user id in its query.
        assertEquals("http://pay.example:8082/fireEngineer/admin/jsp/pays.jsp?userId=" + Constants.USER_ID,
                shadowOf(web).getLastLoadedUrl());
        // weixin: links are not loaded in the page but handed to an activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=x"));
        assertEquals("weixin://wap/pay?prepayid=x", shadowOf(activity).getNextStartedActivity().getDataString());
        // By this point the payment page has closed on its own after the handoff.
        Screen.settle(4700);
        assertNull("the payment page closed", Screen.top().findViewById(R.id._web));
        tap("开通会员");
        Screen.settle(300);
        web = Screen.top().findViewById(R.id._web);
        // Robolectric now fails startActivity when nothing resolves the intent, as on a phone
        // without WeChat, so the install-WeChat notice appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=x"));
        Screen.settle(300);
        waitForText("请您安装微信后再试");
        tap("确定");
        Screen.settle(400);
        assertNull("the payment page closed", Screen.top().findViewById(R.id._web));
        assertEquals(0, count("SELECT COUNT(*) FROM t_records"));
    }

    @Test
    public void privacyPageOpensFromTheLoginLink() {
        launchWithBank();
        openLogin();
        TextView agree = Screen.view(R.id._agree);
        ClickableSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.getText().length(), ClickableSpan.class);
        // The first clickable span in the agreement text opens the privacy page.
        links[0].onClick(agree);
        Screen.settle(500);
        assertTrue(Screen.text(), Screen.text().contains("隐私政策") && Screen.text().contains("登录时需要提供手机号"));
        tap("返回");
        Screen.settle(300);
        assertNotNull("back on the login page", Screen.top().findViewById(R.id._login));
        assertEquals(0, count("SELECT COUNT(*) FROM t_user"));
    }

    @Test
    public void backCollapsesListsAndSheetsFirstAndStatusBarFollowsTheTopPage() {
        start();
        // two quick backs from a third page: the second plays once the first has ended
        openUserPage();
        tap("关于版本");
        Screen.settle(400);
        activity.onBackPressed();
        activity.onBackPressed();
        while (pages() == 3) Screen.settle(2);
        Screen.settle(40);
        StackLayout stack = activity.findViewById(R.id._stack_layout);
        assertFalse("the second back still animating", stack.notRunning());
        Screen.settle(500);
        assertEquals(1, pages());
        openList("章节练习", "建筑防火");
        // A clear SYSTEM_UI_FLAG_LIGHT_STATUS_BAR means white icons. Set means dark icons.
        assertFalse("light page: white icons", lightStatusBar());
        openQuestions("建筑防火");
        assertTrue("answering page: dark icons", lightStatusBar());
        // Tapping the head expands the answer sheet, which the next back collapses first.
        tap(Screen.top().findViewById(R.id._behavior_head));
        Screen.settle(500);
        back();
        assertEquals("the sheet collapsed, the page stays", 3, pages());
        back();
        assertEquals(2, pages());
        assertFalse(lightStatusBar());
        assertTrue(Screen.text().contains("已做0 / 共3"));
        back();
        assertEquals("the list collapsed, the page stays", 2, pages());
        assertFalse(Screen.text().contains("已做"));
        back();
        assertEquals(1, pages());
        assertTrue(lightStatusBar());
        assertFalse(activity.isFinishing());
        back();
        assertTrue("back at home leaves the app", activity.isFinishing());
    }

    // ---- the rules they rest on ----

    @Test
    public void vipGating_snackbarWithoutVip_answeringScreenWithVip() {
        start();
        openList("高频数据", "高频考点");
        tap("高频考点");
        assertTrue(Screen.text().contains("需要会员才能查看"));
        assertNull(Screen.top().findViewById(R.id._pager));
        back();
        back();
        // A future member date makes the preset user a member on the server.
        StubServer.setMemberDate(Constants.USER_ID, "2099-01-01 00:00:00");
        // The status read on opening is the one fetched when the list was last opened.
        openList("高频数据", "高频考点");
        back();
        back();
        openList("高频数据", "高频考点");
        openQuestions("高频考点");
        assertEquals("1/3", text(R.id._total_answer));
        // The high-frequency set holds type 1 questions, saved with category -3.
        assertEquals(1, count("SELECT high_frequency_type FROM t_question WHERE questions = ?", question()));
        answer(true);
        back();
        waitFor("the record", () -> count("SELECT COUNT(*) FROM t_records WHERE category = -3") == 1);
    }

    @Test
    public void multipleChoice_wrongOptionFails_nothingChosenRefused_allRightPasses() {
        start();
        openList("章节练习", "建筑防火");
        openQuestions("建筑防火");
        goTo(2);
        View confirm = page().findViewById(R.id._enter_btn);
        // Confirming with nothing chosen only shows a toast. The button stays and no error is
        // counted.
        tap(confirm);
        assertEquals("请选择后再确认∠( ᐛ 」∠)＿", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("0", text(R.id._error));
        answer(false);
        assertEquals("1", text(R.id._error));
        assertEquals(View.GONE, confirm.getVisibility());
        // After a wrong multiple-choice answer, the correct options A to C are listed.
        assertTrue(Screen.textOf(page()), Screen.textOf(page()).contains("正确答案\nA : \n防火墙\nB : \n防火门\nC : \n防火卷帘\n解析"));
        back();
        waitFor("the wrong record", () -> count("SELECT COUNT(*) FROM t_records WHERE error = 1") == 1);
        openQuestions("建筑防火");
        goTo(2);
        answer(true);
        assertEquals("1", text(R.id._correct));
        assertEquals("0", text(R.id._error));
        back();
        waitFor("the record turned right", () -> count("SELECT COUNT(*) FROM t_records WHERE error = 0") == 1);
        // Answering the same question again turns its record right rather than adding a second
        // one.
        assertEquals(1, count("SELECT COUNT(*) FROM t_records"));
    }

    @Test
    public void wrongEntryGoesAfterThreeRightAnswers() {
        start();
        answerInChapter(false);
        // The first two right answers raise correct_count. The third removes the t_wrong row.
        for (int right = 1; right <= 3; right++) {
            tap("错题");
            waitFor("the wrong questions", () -> page() != null);
            answer(true);
            back();
            int expected = right;
            waitFor("right answer " + right, () -> expected < 3
                    ? count("SELECT correct_count FROM t_wrong") == expected
                    : count("SELECT COUNT(*) FROM t_wrong") == 0);
        }
        tap("错题");
        assertTrue(Screen.text().contains("暂无错题"));
    }

    @Test
    public void favouriteToggledOffDeletesItsRow() {
        start();
        openList("章节练习", "建筑防火");
        openQuestions("建筑防火");
        tap(Screen.top().findViewById(R.id._favorites));
        back();
        waitFor("the favourite", () -> count("SELECT COUNT(*) FROM t_favorites") == 1);
        openQuestions("建筑防火");
        CheckBox favourite = Screen.top().findViewById(R.id._favorites);
        assertTrue(favourite.isChecked());
        tap(favourite);
        assertFalse(favourite.isChecked());
        back();
        waitFor("the favourite deleted", () -> count("SELECT COUNT(*) FROM t_favorites") == 0);
    }

    @Test
    public void wrongAndFavouriteListsSayWhenEmpty() {
        start();
        tap("错题");
        assertTrue(Screen.text().contains("暂无错题"));
        tap("确定");
        assertEquals(1, pages());
        openUserPage();
        tap("我的收藏");
        assertTrue(Screen.text().contains("暂无收藏~"));
        assertEquals(2, pages());
        assertEquals(0, count("SELECT COUNT(*) FROM t_wrong") + count("SELECT COUNT(*) FROM t_favorites"));
        // a wrong answer whose question a newer bank no longer holds: an empty set opens
        back();
        // Title id 999 is not in the bank. The wrong-question screen still opens, but with no
        // page.
        LocalDatabase.getInstance().getWritableDatabase().execSQL("INSERT INTO t_wrong (id, title_id, user_id, correct_count) VALUES ('w', 999, ?, 0)",
                new Object[]{Constants.USER_ID});
        tap("错题");
        waitFor("the answering screen", () -> Screen.top().findViewById(R.id._pager) != null);
        Screen.settle(300);
        assertNull("no page", page());
    }

    // ---- helpers ----

    private void start() {
        launchWithBank();
        loginPreset();
    }

    private void openList(String tile, String row) {
        tap(tile);
        waitForText(row);
    }

    private void openQuestions(String row) {
        tap(row);
        waitFor("the answering screen", () -> page() != null);
    }

    /** Answers 建筑防火's first question and comes back home. */
    private void answerInChapter(boolean right) {
        openList("章节练习", "建筑防火");
        openQuestions("建筑防火");
        answer(right);
        back();
        waitFor("the answer saved", () -> count("SELECT COUNT(*) FROM t_records") == 1);
        back();
        back();
    }

    private int pages() {
        return ((StackLayout) activity.findViewById(R.id._stack_layout)).getChildCount();
    }

    private String text(int id) {
        return ((TextView) Screen.top().findViewById(id)).getText().toString();
    }

    /** The answering screen's page on show: the pager child at the pager's scroll position. */
    private View page() {
        ViewPager pager = Screen.top().findViewById(R.id._pager);
        if (pager == null) return null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    private String question() {
        return ((TextView) page().findViewById(R.id._questions)).getText().toString();
    }

    /** Answers the question on show as the bank marks its options: right, or (multiple choice) the right ones plus a wrong one. */
    private void answer(boolean right) {
        View page = page();
        String question = question();
        JsonArray options = JsonParser.parseString(string("SELECT options FROM t_question WHERE questions = ?", question))
                .getAsJsonObject().getAsJsonArray("option");
        // choice_type 0 is single choice. Options are matched to rows by their text.
        boolean single = count("SELECT choice_type FROM t_question WHERE questions = ?", question) == 0;
        boolean wrongTapped = false;
        RecyclerView list = page.findViewById(R.id._list);
        // Only rows the list has laid out are checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String content = ((TextView) row.findViewById(R.id._item_options_content)).getText().toString();
            boolean correct = false;
            for (int j = 0; j < options.size(); j++) {
                JsonObject option = options.get(j).getAsJsonObject();
                if (option.get("content").getAsString().equals(content)) correct = option.get("correct").getAsInt() == 1;
            }
            // Single choice taps one option whose correctness matches right. Multiple choice taps
            // every correct option, plus the first wrong one when right is false.
            if (single ? correct == right : correct || (!right && !wrongTapped)) {
                tap(row.findViewById(R.id._item_options_bg));
                // A single-choice tap answers at once, so there is no confirm step.
                if (single) return;
                wrongTapped |= !correct;
            }
        }
        tap(page.findViewById(R.id._enter_btn));
    }

    private RecyclerView grid() {
        return Screen.top().findViewById(R.id._grid);
    }

    private View gridCell(int index) {
        return grid().getChildAt(index);
    }

    /** Turns the page through the answer sheet's cell. */
    private void goTo(int index) {
        tap(gridCell(index));
        ViewPager pager = Screen.top().findViewById(R.id._pager);
        // Robolectric draws nothing, so the pager's smooth scroll is stepped here as its draw pass would.
        waitFor("page " + index, () -> {
            pager.computeScroll();
            return pager.getCurrentItem() == index && pager.getScrollX() == index * pager.getWidth();
        });
    }

    private static int background(View cell) {
        Drawable drawable = cell.findViewById(R.id._tag).getBackground();
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int countText(String text) {
        // Splitting with limit -1 keeps trailing empty parts, so the piece count minus one is the
        // number of matches. For example, "a X b X" on "X" gives 3 pieces, so 2.
        return Screen.textOf(Screen.top()).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private boolean lightStatusBar() {
        // Lets the page switch apply its status bar flags first.
        Screen.settle(300);
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    /**
     * A down, one move and an up 50 ms apart, all at the view's horizontal centre.
     */
    private static void drag(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
