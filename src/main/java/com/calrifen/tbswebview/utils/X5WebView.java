/*
 * Extends the X5 WebView with React Native glue. It applies a fixed set of web settings at
 * construction, keeps the URL set from JS as a fallback for getUrl, and runs injected scripts. The
 * two nested client classes keep the ThemedReactContext they are given. On page start, finish,
 * error and progress changes, they build a WritableMap and pass it to the static dispatchEvent,
 * which sends it to JS keyed by the view's id. X5WebViewManager creates the view, installs these
 * clients and registers the matching event names on the JS side.
 */
package com.calrifen.tbswebview.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class X5WebView extends WebView {

    /**
     * Holds the last URL passed to setUrl; getUrl returns it only while the engine reports no
     * current URL.
     */
    private String Url;

    public void setUrl(String Url) {
        this.Url = Url;
    }

    @Override
    public String getUrl(){
        String url = super.getUrl();
        return url != null ? url : this.Url;
    }


    public static void dispatchEvent(WebView webView,
                                     ReactContext reactContext,
                                     String eventName,
                                     WritableMap event) {
        // webView.getId() is the React tag of the mounted view, and receiveEvent uses it to target
        // the matching JS component.
        Log.d("X5WebView", "dispatchEvent" + webView.getId() + "==" + eventName+ "==" + event);
        // With a null context the event is dropped without throwing.
        if (reactContext != null) {
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(webView.getId(),eventName,event);
        }
    }

    public void evaluateJavascriptWithFallback(String script) {
        Log.d("main", "evaluateJavascriptWithFallback===" + script);
        // On API 19 and up, evaluateJavascript runs the script directly, with no result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(script, null);
            return;
        }

        String encodedScript = null;
        try {
            // Older versions run the script as a javascript: URL, with the text URL-encoded as
            // UTF-8.
            encodedScript = URLEncoder.encode(script, "UTF-8");
            this.loadUrl("javascript:" + encodedScript);
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this wrap only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
    }


    /**
     * This is the layout-inflation constructor; it also makes the inner view clickable so that it
     * receives touches.
     */
    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Log.d("X5WebView", "init Context="+ context +",AttributeSet=" + attributeSet);
        initWebViewSettings();
        getView().setClickable(true);

    }

    private void initWebViewSettings() {
        Log.d("X5WebView","initWebViewSettings");
        WebSettings webSetting = this.getSettings();

        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

    }

    /**
     * Children are drawn by the superclass; the save/restore pair leaves the canvas state
     * unchanged.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.save();
        canvas.restore();
        return result;
    }

    /**
     * X5WebViewManager.createViewInstance uses this constructor.
     */
    public X5WebView(Context context) {
        super(context);
        Log.d("X5WebView","arg0=" + context);
        setBackgroundColor(85621);

        initWebViewSettings();
    }



    /**
     * Forwards the navigation lifecycle to JS as onLoadingStart, onLoadingFinish and
     * onLoadingError events.
     */
    public static class RNCWebViewClient extends WebViewClient {

        protected boolean mLastLoadFailed = false;
        ThemedReactContext reactContext;

        public RNCWebViewClient (ThemedReactContext reactContext) {
            this.reactContext = reactContext;
        };

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }


        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            mLastLoadFailed = false;

            webView.getUrl();
            WritableMap event = Arguments.createMap();
            event.putString("action", "onPageStarted");
            // "target" carries the view's React tag, so JS can tell which web view sent the event.
            event.putDouble("target", webView.getId());
            event.putString("title", webView.getTitle());
            event.putString("url", url);
            event.putBoolean("canGoBack", webView.canGoBack());
            event.putBoolean("canGoForward", webView.canGoForward());
            dispatchEvent(webView, reactContext, "onLoadingStart", event);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Unlike onPageStarted, which reports its url argument, this reports getUrl, which
            // falls back to the URL set from JS.
            String newUrl = webView.getUrl();
            WritableMap event = Arguments.createMap();
            event.putString("action", "onPageFinished");
            event.putDouble("target", webView.getId());
            event.putString("title", webView.getTitle());
            event.putString("url", newUrl);
            event.putBoolean("canGoBack", webView.canGoBack());
            event.putBoolean("canGoForward", webView.canGoForward());
            dispatchEvent(webView, reactContext, "onLoadingFinish", event);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            // Reports the view's current URL, not the URL of the failed request.
            String failingUrl = webView.getUrl();
            WritableMap event = Arguments.createMap();
            event.putString("action", "onReceivedError");
            event.putString("url", failingUrl);
            // The engine's numeric error code is sent under "code", alongside its text
            // description.
            event.putDouble("code", webResourceError.getErrorCode());
            event.putString("description", webResourceError.getDescription().toString());
            dispatchEvent(webView, reactContext, "onLoadingError", event);
        }
    }

    /**
     * Forwards page load progress to JS as onProgressChanged events.
     */
    public static class RNCWebViewChromeClient extends WebChromeClient {

        ThemedReactContext reactContext;

        public RNCWebViewChromeClient (ThemedReactContext reactContext) {
            this.reactContext = reactContext;
        };

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Update the progress bar during page load
            String newUrl = webView.getUrl();
            WritableMap event = Arguments.createMap();
            event.putString("action", "onProgressChanged");
            event.putDouble("target", webView.getId());
            event.putString("title", webView.getTitle());
            event.putString("url", newUrl);
            event.putBoolean("canGoBack", webView.canGoBack());
            event.putBoolean("canGoForward", webView.canGoForward());
            // progress is the engine's 0–100 value; for example, 50 means the load is halfway
            // through.
            event.putDouble("progress", progress);
            dispatchEvent(webView, reactContext, "onProgressChanged", event);
        }
    }

}
