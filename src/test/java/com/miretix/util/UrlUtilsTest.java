package com.miretix.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlUtilsTest {

    @Test
    public void pageUrlsGetTheChannelInTheirHashOnce() {
        String home = "https://www.playcloud.example/wap/dist/#/contant/cloudgame/gameindex";
        assertEquals(home + "?channel=google", UrlUtils.forceAddChannelParam(home));
        assertEquals(home + "?a=1&channel=google", UrlUtils.forceAddChannelParam(home + "?a=1"));
        assertEquals(home + "?channel=google", UrlUtils.forceAddChannelParam(home + "?channel=google"));
        assertEquals("https://www.playcloud.example/#?channel=google", UrlUtils.forceAddChannelParam("https://www.playcloud.example/"));
        assertEquals(home + "?channel=google", UrlUtils.addChannelToFragment(home));
    }
}
