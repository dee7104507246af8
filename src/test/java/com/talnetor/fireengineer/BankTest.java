package com.talnetor.fireengineer;

import org.junit.Test;

import stubserver.StubServer;

import static com.talnetor.fireengineer.Screen.tap;
import static com.talnetor.fireengineer.Screen.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The question bank at start. */
public class BankTest extends AppTestBase {

    @Test
    public void firstStartDownloadsTheBankAndANewerOneIsOffered() {
        launch();
        waitForText("首次使用需要下载题库");
        tap("确定");
        waitForText("题库更新完成");
        // These counts are the server's bank: 12 questions, 4 sections, 2 years and 2 levels.
        assertEquals(12, count("SELECT COUNT(*) FROM t_question"));
        assertEquals(4, count("SELECT COUNT(*) FROM t_section"));
        assertEquals(2, count("SELECT COUNT(*) FROM t_year"));
        assertEquals(2, count("SELECT COUNT(*) FROM t_high_frequency_level"));
        assertEquals("20261201", string("SELECT database_version FROM t_version WHERE id = 1"));
        assertTrue(count("SELECT COUNT(*) FROM t_random") > 0);
        // Every random pick points at a saved question.
        assertEquals(0, count("SELECT COUNT(*) FROM t_random WHERE title_id NOT IN (SELECT id FROM t_question)"));
        tap("确定");

        StubServer.setBankVersion("20270101");
        restart();
        waitForText("发现新的题库版本 20270101");
        // Declining keeps the old version, and the offer comes back on the next start.
        tap("下次再说");
        assertEquals("20261201", string("SELECT database_version FROM t_version WHERE id = 1"));
        restart();
        waitForText("发现新的题库版本 20270101");
        tap("现在更新");
        waitForText("题库更新完成");
        assertEquals("20270101", string("SELECT database_version FROM t_version WHERE id = 1"));
        assertEquals(12, count("SELECT COUNT(*) FROM t_question"));
    }

    @Test
    public void aFailedDownloadIsRetriedWhenItsDialogIsClosed() {
        // The server is down only during launch. The finally block restarts it even if the wait
        // fails, so the retry below and later tests have a server.
        StubServer.stop();
        try {
            launch();
            waitForText("题库加载失败");
        } finally {
            StubServer.start();
        }
        // A failed first download saves nothing.
        assertEquals(0, count("SELECT COUNT(*) FROM t_question"));
        tap("确定");
        waitForText("题库更新完成");
        assertEquals(12, count("SELECT COUNT(*) FROM t_question"));
    }
}
