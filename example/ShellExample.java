/*
 * The start: builds MainActivity under Robolectric, optionally from a VIEW intent for the link in
 * -Dshell.link, then does the page's part. Each line of the file in -Dshell.messages is posted to
 * the KLineNative listener as the page at https://service.example/ would (main frame); the words
 * back, pause and resume press back or move the activity through its lifecycle. Every reply and
 * event the bridge posts back is printed, and so is what the screen shows.
 */
package cn.selrirex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellExample {
    @Test
    public void run() throws Exception {
        SupportLibReflectionUtil.install();
        String link = setting("shell.link");
        String messages = setting("shell.messages");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        printScreen(activity);
        SupportLibReflectionUtil.Reply reply = new SupportLibReflectionUtil.Reply();
        List<String> lines = messages == null ? Collections.emptyList() : Files.readAllLines(Paths.get(messages));
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            if ("back".equals(line)) {
                activity.onBackPressed();
            } else if ("pause".equals(line)) {
                controller.pause();
            } else if ("resume".equals(line)) {
                controller.resume();
            } else if (!SupportLibReflectionUtil.postMessage(activity.webView, "KLineNative",
                    Uri.parse("https://service.example"), true, line, reply)) {
                System.out.println("no KLineNative listener");
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (String posted : reply.messages) {
                System.out.println("< " + posted);
            }
            reply.messages.clear();
            printScreen(activity);
        }
    }

    static String setting(String name) {
        String value = System.getProperty(name, "");
        return value.isEmpty() || value.startsWith("${") ? null : value;
    }

    static void printScreen(MainActivity activity) {
        System.out.println("screen: splash " + (activity.splash.getVisibility() == View.VISIBLE ? "shown" : "hidden")
            + ", error page " + (activity.errorPage.getVisibility() == View.VISIBLE ? "\"" + activity.errorTitle.getText() + "\"" : "hidden")
            + ", WebView " + (activity.webView == null ? "none" : shadowOf(activity.webView).getLastLoadedUrl())
            + (activity.isFinishing() ? ", finishing" : ""));
    }
}
