package com.talnetor.fireengineer;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startsToTheHomePageWithItsTilesAndAvatar() {
        launch();
        String screen = Screen.text();
        // A substring check over every root's text, so a tile inside an open dialog would also
        // pass.
        for (String tile : new String[]{"高频数据", "章节练习", "真题练习", "随机练习", "错题"}) {
            assertTrue(tile + " in " + screen, screen.contains(tile));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id._avatar).getVisibility());
        // Unlike getVisibility, isShown also requires every ancestor to be visible.
        assertTrue(activity.findViewById(R.id._avatar).isShown());
    }
}
