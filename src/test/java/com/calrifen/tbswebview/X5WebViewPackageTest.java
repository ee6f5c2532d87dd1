package com.calrifen.tbswebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calrifen.ReactNativeStandIn;
import com.calrifen.tbswebview.utils.X5WebView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class X5WebViewPackageTest {

    private ReactNativeStandIn js;
    private X5WebViewManager manager;
    private X5WebView view;
    private WebView engine;
    private ShadowWebView shadow;

    @Before
    public void createView() {
        js = new ReactNativeStandIn();
        manager = (X5WebViewManager) js.viewManager(new X5WebViewPackage(), "X5WebView");
        view = manager.createView(7, js.themedContext, null, null, null);
        engine = (WebView) view.getView();
        shadow = shadowOf(engine);
    }

    @After
    public void close() {
        js.close();
    }

    /**
     * Keeps the last recorded event with the given name, so a later event overrides an earlier
     * one. After onLoadingFinish for /a and then for /next, it returns the one for /next. It fails
     * the test if no such event arrived or if the event targets a tag other than 7.
     */
    private ReactNativeStandIn.Event lastEvent(String name) {
        ReactNativeStandIn.Event last = null;
        for (ReactNativeStandIn.Event event : js.events) {
            if (event.name.equals(name)) {
                last = event;
            }
        }
        assertNotNull("no " + name + " in " + js.events, last);
        assertEquals(7, last.target);
        return last;
    }

    @Test
    public void registeredViewHasItsSettingsAndTheBridgeToThePage() {
        WebSettings settings = engine.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        // The cache mode is checked against LOAD_NO_CACHE, so a change to the manager's cache
        // setting breaks this assertion.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertNotNull(shadow.getJavascriptInterface("ReactNativeWebView"));
    }

    @Test
    public void urlPropLoadsThePage() {
        // Checks both the shadow's record of the load and the wrapper's own getUrl.
        manager.setUrl(view, "http://localhost/page.html");
        assertEquals("http://localhost/page.html", shadow.getLastLoadedUrl());
        assertEquals("http://localhost/page.html", view.getUrl());
    }

    @Test
    public void htmlPropLoadsTheHtml() {
        manager.setHtml(view, "<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadData().data);
        // The mime type must carry the utf-8 charset, not just text/html.
        assertEquals("text/html;charset=utf-8", shadow.getLastLoadData().mimeType);
    }

    @Test
    public void pageMessageReachesJavaScript() throws Exception {
        // getJavascriptInterface returns only an Object, so onMessage is found by reflection.
        // setAccessible lets the call go through even if the interface's class is not public.
        Object bridge = shadow.getJavascriptInterface("ReactNativeWebView");
        java.lang.reflect.Method onMessage = bridge.getClass().getMethod("onMessage", String.class);
        onMessage.setAccessible(true);
        onMessage.invoke(bridge, "hello");
        // The page's string arrives under the key data of an onMessage event aimed at tag 7.
        assertEquals("hello", lastEvent("onMessage").body.getString("data"));
    }

    @Test
    public void loadingEventsReachJavaScriptAndAreExported() {
        manager.setUrl(view, "http://localhost/a");
        // Robolectric's WebView loads nothing, so the page lifecycle is replayed by hand in order:
        // start, 40 percent progress, finish, then an error.
        shadow.getWebViewClient().onPageStarted(engine, "http://localhost/a", null);
        shadow.getWebChromeClient().onProgressChanged(engine, 40);
        shadow.getWebViewClient().onPageFinished(engine, "http://localhost/a");
        WebResourceError error = mock(WebResourceError.class);
        // The mocked error's code and description must reach JavaScript unchanged.
        when(error.getErrorCode()).thenReturn(-2);
        when(error.getDescription()).thenReturn("host lookup");
        shadow.getWebViewClient().onReceivedError(engine, mock(WebResourceRequest.class), error);

        ReadableMap started = lastEvent("onLoadingStart").body;
        assertEquals("onPageStarted", started.getString("action"));
        assertEquals("http://localhost/a", started.getString("url"));
        // The shadow has no history entries here, so canGoBack is false.
        assertFalse(started.getBoolean("canGoBack"));
        // Progress is read as a double; a delta of 0 requires exactly 40.
        assertEquals(40, lastEvent("onProgressChanged").body.getDouble("progress"), 0);
        assertEquals("http://localhost/a", lastEvent("onLoadingFinish").body.getString("url"));
        ReadableMap failed = lastEvent("onLoadingError").body;
        assertEquals(-2, failed.getDouble("code"), 0);
        assertEquals("host lookup", failed.getString("description"));
        // The mocked request returns null for its URL, yet the error event still has to carry the
        // URL loaded earlier.
        assertEquals("http://localhost/a", failed.getString("url"));

        // Each event name must be exported with a registrationName equal to itself, so React
        // Native delivers the native event to the JavaScript prop of that name.
        Map<String, Object> exported = manager.getExportedCustomDirectEventTypeConstants();
        for (String name : new String[] {"onMessage", "onLoadingStart", "onLoadingFinish",
                "onProgressChanged", "onLoadingError"}) {
            assertEquals(name, ((Map<?, ?>) exported.get(name)).get("registrationName"));
        }
    }

    @Test
    public void commandsReachTheWebView() {
        // Two entries are pushed first. The assertions below only count calls, so where navigation
        // ends is not checked.
        shadow.pushEntryToHistory("http://localhost/1");
        shadow.pushEntryToHistory("http://localhost/2");
        // Command ids are looked up by name rather than hard-coded. The commands without arguments
        // get null, and injectJavaScript takes its script as the first array element.
        Map<String, Integer> commands = manager.getCommandsMap();
        manager.receiveCommand(view, commands.get("goBack"), null);
        manager.receiveCommand(view, commands.get("goForward"), null);
        manager.receiveCommand(view, commands.get("reload"), null);
        manager.receiveCommand(view, commands.get("injectJavaScript"), JavaOnlyArray.of("go()"));
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals("go()", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void followedLinkLoadsInTheSameView() {
        manager.setUrl(view, "http://localhost/a");
        // Returning true means the client handled the link itself; the last loaded URL shows it
        // went into this same view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(engine, "http://localhost/next"));
        assertEquals("http://localhost/next", shadow.getLastLoadedUrl());
        // The finish event has to report the followed URL, not the earlier one.
        shadow.getWebViewClient().onPageFinished(engine, "http://localhost/next");
        assertEquals("http://localhost/next", lastEvent("onLoadingFinish").body.getString("url"));
    }
}
