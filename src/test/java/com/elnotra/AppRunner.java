/*
 * Runs a scripted session against a live activity. It builds one Bridge with printing on and shows
 * what the web view first received. It then reads the calls file line by line, substitutes the
 * placeholders in each line and dispatches the line by its first word to the matching Bridge
 * method.
 */
package com.elnotra;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.elnotra.cvr.Iso8601Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, prints what its web view was given, then runs a calls file
 * (-Dcalls=FILE): each line "SERVICE ACTION [JSON arguments]" is handed to the plug-in as
 * PluginManager.exec hands on the bridge's calls, and "wait MS" lets that time pass on the main
 * looper, "pause" pauses the activity and "rotate land" or "rotate port" turns the device.
 * "$result" stands for the JSON of the last result's message, "$now-60000" for that epoch time in
 * ms and "$iso-60000" for it in ISO-8601. Every result is printed, kept callbacks included.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Bridge bridge = new Bridge();
        bridge.print = true;
        ShadowWebView web = shadowOf((WebView) bridge.activity.appView.getView());
        // The start page can arrive as data with a base URL rather than as a loaded URL, so the
        // data load is checked first and the plain URL is the fallback.
        System.out.println(web.getLastLoadDataWithBaseURL() != null
                ? "page " + web.getLastLoadDataWithBaseURL().baseUrl + ":\n" + web.getLastLoadDataWithBaseURL().data
                : "url: " + web.getLastLoadedUrl());

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Before any result exists, "$result" is left in the line as written.
            if (!bridge.results.isEmpty()) line = line.replace("$result", bridge.last().getMessage());
            Matcher time = Pattern.compile("\\$(now|iso)([+-]\\d+)?").matcher(line);
            StringBuffer timed = new StringBuffer();
            while (time.find()) {
                // For "$now-60000", group 2 is "-60000" and Long.parseLong accepts the sign, so
                // millis is the current time minus one minute. With no offset, group 2 is null and
                // the current time is used as it is.
                long millis = System.currentTimeMillis() + (time.group(2) == null ? 0 : Long.parseLong(time.group(2)));
                time.appendReplacement(timed, time.group(1).equals("now") ? "" + millis : Iso8601Utils.formatIso8601(millis));
            }
            line = time.appendTail(timed).toString();
            System.out.println("> " + line);
            // A limit of 3 keeps the JSON arguments whole even when they contain spaces. Every
            // command except "pause" needs a second word.
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("wait")) {
                bridge.idleFor(Long.parseLong(words[1]));
            } else if (words[0].equals("pause")) {
                bridge.controller.pause();
            } else if (words[0].equals("rotate")) {
                bridge.rotate(words[1]);
            } else {
                bridge.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
            }
        }
    }
}
