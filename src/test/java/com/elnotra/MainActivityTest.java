/*
 * Starts MainActivity under Robolectric and checks the shell around the web view. It covers which
 * engine's view the activity gets, how the start page is served, how manifest meta-data changes
 * that, whether both plug-ins are registered, and how the two ResourceHelpers resolve names.
 * Meta-data is edited through the package manager's mutable package info, so edits made before
 * start() are what the app reads.
 */
package com.elnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import com.elnotra.cvr.CVRPlugin;

import org.apache.cordova.CordovaInterfaceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The base URL the start page is served under, and the URL that debug mode loads as it is.
     */
    private static final String INDEX = "file:///android_asset/www/index.html";

    private static Bundle metaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.elnotra").applicationInfo.metaData;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.appView.getView());
    }

    @Test
    public void startServesTheDecryptedPageAndRegistersBothPlugins() {
        MainActivity activity = start();

        assertTrue(activity.appView.getView() instanceof XHMessagingWebViewEngine.ContextSystemWebView);
        // The start page arrives through loadDataWithBaseURL, with INDEX as its base and the page
        // markup as its data.
        ShadowWebView.LoadDataWithBaseURL page = webView(activity).getLastLoadDataWithBaseURL();
        assertEquals(INDEX, page.baseUrl);
        assertTrue(page.data.contains("<p>Start page</p>"));
        assertTrue(activity.appView.getPluginManager().getPlugin("CVRPlugin") instanceof CVRPlugin);
        assertTrue(activity.appView.getPluginManager().getPlugin("XHKeyStore") instanceof XHKeyStore);
    }

    @Test
    public void otherUrlsLoadAsTheyAre() {
        MainActivity activity = start();
        // Other URLs loaded through the engine reach the web view as ordinary URL loads.
        activity.appView.getEngine().loadUrl("file:///android_asset/www/other.html", false);
        assertEquals("file:///android_asset/www/other.html", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void debugModeLoadsIndexAsItIs() {
        // With XHDebugMode true, the index URL is loaded directly and nothing is loaded as data.
        metaData().putBoolean("XHDebugMode", true);
        MainActivity activity = start();
        assertEquals(INDEX, webView(activity).getLastLoadedUrl());
        assertNull(webView(activity).getLastLoadDataWithBaseURL());
    }

    @Test
    public void aWrongHashOrKeyGivesNoPage() {
        MainActivity activity = start();
        // Replacing the first two characters of the hash, and then of the key, with "00" is
        // expected to make getPage return null each time. The key check runs with the hash still
        // altered.
        metaData().putString("XHMessagingHash", "00" + metaData().getString("XHMessagingHash").substring(2));
        assertNull(new EncryptedPageLoader(new CordovaInterfaceImpl(activity)).getPage());

        metaData().putString("XHMessagingKey", "00" + metaData().getString("XHMessagingKey").substring(2));
        assertNull(new EncryptedPageLoader(new CordovaInterfaceImpl(activity)).getPage());
    }

    @Test
    public void resourceIdsByNameAndZeroForAnUnknownName() {
        MainActivity activity = start();
        // The two ResourceHelpers, one in each package, are set up with init and initialize, and
        // both return 0 for a name they cannot find.
        ResourceHelper.init(activity);
        assertEquals(R.xml.config, ResourceHelper.getResourceId("xml", "config"));
        assertEquals(0, ResourceHelper.getResourceId("xml", "no_such_resource"));
        com.elnotra.cvr.ResourceHelper.initialize(activity);
        assertEquals(R.xml.config, com.elnotra.cvr.ResourceHelper.getResourceId("xml", "config"));
        assertEquals(0, com.elnotra.cvr.ResourceHelper.getResourceId("xml", "no_such_resource"));
    }
}
