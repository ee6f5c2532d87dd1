package com.calrifen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.calrifen.tbswebview.X5WebViewManager;
import com.calrifen.tbswebview.X5WebViewPackage;
import com.calrifen.tbswebview.utils.X5WebView;
import com.calrifen.umeng.RNUmengModule;
import com.calrifen.umeng.RNUmengPackage;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's example, not one of the tests: it plays React Native's part with the library's two
 * ReactPackage classes, under Robolectric, and prints what JavaScript receives.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        try (ReactNativeStandIn js = new ReactNativeStandIn()) {
            X5WebViewManager manager = (X5WebViewManager) js.viewManager(new X5WebViewPackage(), "X5WebView");
            RNUmengModule umeng = (RNUmengModule) js.nativeModule(new RNUmengPackage(), "RNUmeng");

            // <X5WebView url="http://localhost/index.html" /> as React Native creates it
            X5WebView view = manager.createView(1, js.themedContext, null, null, null);
            manager.setUrl(view, "http://localhost/index.html");
            WebView engine = (WebView) view.getView();
            ShadowWebView page = shadowOf(engine);
            System.out.println("web view loads " + page.getLastLoadedUrl());

            // the engine loads the page, which calls window.ReactNativeWebView.onMessage("hello")
            page.getWebViewClient().onPageStarted(engine, "http://localhost/index.html", null);
            Object bridge = page.getJavascriptInterface("ReactNativeWebView");
            java.lang.reflect.Method onMessage = bridge.getClass().getMethod("onMessage", String.class);
            onMessage.setAccessible(true);
            onMessage.invoke(bridge, "hello");
            page.getWebViewClient().onPageFinished(engine, "http://localhost/index.html");

            // UIManager.dispatchViewManagerCommand(1, Commands.injectJavaScript, ["document.title"])
            int inject = manager.getCommandsMap().get("injectJavaScript");
            manager.receiveCommand(view, inject, JavaOnlyArray.of("document.title"));
            System.out.println("web view evaluates " + page.getLastEvaluatedJavascript());

            // the app's push registration saved the token; JavaScript awaits RNUmeng.fetchDeviceToken()
            js.activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("deviceToken", "example-token").commit();
            js.reactContext.onHostResume(js.activity);
            umeng.fetchDeviceToken(js.promise());

            for (ReactNativeStandIn.Event event : js.events) {
                System.out.println("JavaScript gets event " + event.name + " for view " + event.target + ": " + event.body);
            }
            System.out.println("fetchDeviceToken's promise gets " + js.promised);
        }
    }
}
