package cn.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void installWebViewGlue() throws Exception {
        SupportLibReflectionUtil.install();
    }

    @Test
    public void launchShowsSplashLoadsHomeAndAttachesListener() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        assertEquals("https://service.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.bridge.listenerAttached);
        assertEquals(Boolean.FALSE, SupportLibReflectionUtil.algorithmicDarkeningAllowed(activity.webView.getSettings()));
    }
}
