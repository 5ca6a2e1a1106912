package com.elnotra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, prints what its web view was given, then runs a calls file
 * (-Dcalls=FILE): each line "SERVICE ACTION [JSON arguments]" is handed to the plug-in as
 * PluginManager.exec hands on the bridge's calls, and "wait MS" lets that time pass on the main
 * looper. Every result is printed, kept callbacks included.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.appView.getView());
        System.out.println(web.getLastLoadDataWithBaseURL() != null
                ? "page " + web.getLastLoadDataWithBaseURL().baseUrl + ":\n" + web.getLastLoadDataWithBaseURL().data
                : "url: " + web.getLastLoadedUrl());

        int count = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                continue;
            }
            final String callbackId = words[0] + (++count);
            CallbackContext callback = new CallbackContext(callbackId, activity.appView) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    System.out.println(callbackId + " " + PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
                    super.sendPluginResult(result);
                }
            };
            CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin(words[0]);
            if (!plugin.execute(words[1], words.length > 2 ? words[2] : "[]", callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
