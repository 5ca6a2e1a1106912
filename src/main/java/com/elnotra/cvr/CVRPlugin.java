/*
 * Cordova plugin that routes JavaScript actions to a single CVRPlayer created in pluginInitialize.
 * Actions that touch views are posted to the UI thread. setLocales and setTZ run on the calling
 * thread. Known actions return true. Only launch passes the callback on, to player.show; unknown
 * actions return false.
 */
package com.elnotra.cvr;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVRPlugin extends CordovaPlugin {
	private FragmentActivity activity;
	private CVRPlayer player;

	@Override
	public void pluginInitialize() {
		activity = (FragmentActivity) cordova.getActivity();
		player = new CVRPlayer();
	}

	@Override
	public boolean execute(final String action, final JSONArray data,
                           final CallbackContext callbackContext) throws JSONException {
		boolean handled = false;

		if (action.equals("launch")) {
			// The arguments arrive as x, y, width, height; note that show receives y before x.
			launch(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3), callbackContext);
			handled = true;
		} else if (action.equals("playSegment")) {
			playSegment(data.getString(0));
			handled = true;
		} else if (action.equals("setLocales")) {
			setLocales(data.getJSONObject(0));
			handled = true;
		} else if (action.equals("remove")) {
			removeOverlay();
			handled = true;
		} else if (action.equals("addMotionEvents")) {
			addMotionEvents(data.getJSONObject(0));
			handled = true;
		} else if (action.equals("setTZ")) {
			// Applied at once on the bridge thread, not posted to the UI thread.
			CVRPlayer.setTimeZoneOffset(data.getInt(0));
			handled = true;
		}

		return handled;
	}

	private void launch(final int x, final int y, final int width, final int height, final CallbackContext callbackContext){
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player.show(activity, y, x, width, height, callbackContext);
			}
		});
	}

	private void playSegment(final String uri){
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player.loadStream(uri);
			}
		});
	}

	private void setLocales(JSONObject locales){
		// Defaults stay empty when keys are missing. getString throws at the first missing key, so
		// if "rangePlural" is absent, noon and rangeSingular keep their values while rangePlural
		// and goLive stay empty.
		String noon = "", rangeSingular = "", rangePlural = "", goLive = "";

		try {
			noon = locales.getString("noon");
			rangeSingular = locales.getString("rangeSingular");
			rangePlural = locales.getString("rangePlural");
			goLive = locales.getString("goLive");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		player.configure(noon, rangeSingular, rangePlural, goLive);
	}

	private void removeOverlay() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player.destroy();
			}
		});
	}

	private void addMotionEvents(final JSONObject params) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				player.applyParams(params);
			}
		});
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// player is null until pluginInitialize has run.
				if(player != null) {
					player.onOrientationChanged(newConfig.orientation);
				}
			}
		});
	}

	@Override
	public void onPause(boolean multitasking) {
		// Called directly on the lifecycle thread, not posted like the other player calls.
		if(player != null) {
			player.pause();
		}
	}
}
