/*
 * Cordova web view engine that intercepts loading of any URL containing "index.html" and shows the
 * page decrypted by EncryptedPageLoader instead, unless the XHDebugMode meta-data flag is true.
 * All other URLs, and every URL in debug mode, go to the stock engine.
 */
package com.elnotra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class XHMessagingWebViewEngine extends SystemWebViewEngine {
	public XHMessagingWebViewEngine(SystemWebView view, CordovaPreferences preferences) {
		super(view, preferences);
	}

	/**
	 * Wraps the context in a plain SystemWebView subclass so the view-based constructor can be
	 * reused.
	 */
	public XHMessagingWebViewEngine(Context context, CordovaPreferences preferences) {
		this(new XHMessagingWebViewEngine.ContextSystemWebView(context), preferences);
	}

	public XHMessagingWebViewEngine(SystemWebView webView) {
		super(webView);
	}

	@Override
	public void loadUrl(String url, boolean clearNavigationStack) {

		// The meta-data is read again on every load. If it is missing, debugMode stays false and
		// the decrypted path is taken.
		Boolean debugMode = false;

		try {
			Bundle metaData = cordova.getActivity().getPackageManager().getApplicationInfo(cordova.getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData;
			debugMode = metaData.getBoolean("XHDebugMode");
		} catch(Exception e) {
			//Throws exception if metadata is not set!
			e.printStackTrace();
		}

		if(url.contains("index.html") && !debugMode) {
			String decryptedHtml = new EncryptedPageLoader(cordova).getPage();
			// The request URL serves as both base and history URL, so relative links in the
			// decrypted HTML resolve against the page's own location.
			webView.loadDataWithBaseURL(url, decryptedHtml, "text/html", "utf-8", url);
		} else {
			super.loadUrl(url, clearNavigationStack);
		}
	}

	public static class ContextSystemWebView extends SystemWebView {
		public ContextSystemWebView(Context context) {
			super(context);
		}
	}
}
