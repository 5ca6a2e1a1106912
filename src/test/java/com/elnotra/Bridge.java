/*
 * Stands in for the Cordova bridge in tests. The constructor installs a fresh keystore provider
 * and brings MainActivity up, and exec calls a plug-in's execute directly with a CallbackContext
 * that records each result. idle, idleFor, rotate and touch drive the main looper, so posted and
 * delayed work runs in simulated time. Results pile up in the order they are sent, and tests pick
 * them out by index.
 */
package com.elnotra;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part: starts MainActivity as Android does (with a fresh Android keystore), and calls
 * its plug-ins as PluginManager.exec hands on the bridge's calls, keeping every result.
 */
class Bridge {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<PluginResult> results = new ArrayList<>();
    boolean print;

    Bridge() {
        // Security.addProvider skips a provider whose name is already installed, so any earlier
        // one is removed first and each Bridge gets its own.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Returns what execute returns, after letting the main looper run what the call posted. */
    boolean exec(String service, String action, String rawArgs) throws JSONException {
        // The id is the service name plus one more than the number of results kept so far, for
        // example "CVRPlugin3" after two results.
        final String callbackId = service + (results.size() + 1);
        CallbackContext callback = new CallbackContext(callbackId, activity.appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
                if (print) {
                    // StatusMessages is indexed by the status number, which gives its printable
                    // name.
                    System.out.println(callbackId + " " + PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
                }
                super.sendPluginResult(result);
            }
        };
        boolean handled = activity.appView.getPluginManager().getPlugin(service).execute(action, rawArgs, callback);
        if (!handled) {
            // An action the plug-in does not handle is answered with INVALID_ACTION, so it shows
            // up in results like any other reply.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        // Work the plug-in posted to the main thread runs before exec returns, so callers can read
        // results and views right away.
        idle();
        return handled;
    }

    /** Turns the device: "land" or "port". */
    void rotate(String orientation) {
        // The leading "+" adds the qualifier to the current ones instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        // The configuration is read after the qualifier changes, so it carries the new orientation
        // into the activity.
        controller.configurationChange(new Configuration(activity.getApplicationContext().getResources().getConfiguration()));
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets that many ms pass on the main looper. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger as a person's: one event of a touch at (x, y) on the view. */
    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    PluginResult last() {
        // Throws on an empty list, which is why callers such as AppRunner check first.
        return results.get(results.size() - 1);
    }
}
