/*
 * Builds a Cordova web view from config.xml and the launching intent's extras, and loads the
 * configured launch page into it. It then forwards the activity's pause, resume, destroy and
 * configuration-change callbacks to that view and to its plug-in manager.
 */
package com.elnotra;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;

/**
 * The Cordova host: builds the web view through the engine that config.xml names, registers the
 * plug-ins and loads the launch page.
 */
public class MainActivity extends FragmentActivity {
	protected CordovaWebView appView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(this);
		CordovaPreferences preferences = parser.getPreferences();
		// The intent extras are attached before the engine is made, so they are part of the
		// preferences that engine creation reads.
		preferences.setPreferencesBundle(getIntent().getExtras());

		appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, preferences));
		CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(this);
		appView.init(cordovaInterface, parser.getPluginEntries(), preferences);
		// The plug-in manager exists only after init, so the interface is told about it at this
		// point and not earlier.
		cordovaInterface.onCordovaInit(appView.getPluginManager());
		setContentView(appView.getView());
		appView.loadUrl(parser.getLaunchUrl());
	}

	@Override
	protected void onPause() {
		super.onPause();
		appView.handlePause(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		appView.handleResume(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appView.handleDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// appView is the view built in onCreate, so this callback and the lifecycle ones above
		// rely on onCreate having run first.
		appView.getPluginManager().onConfigurationChanged(newConfig);
	}
}
