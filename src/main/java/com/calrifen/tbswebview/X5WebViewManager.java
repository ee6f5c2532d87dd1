/*
 * Registers an X5 web view (com.tencent.smtt) as the React Native native component "X5WebView" and
 * connects it to JavaScript in both directions. createViewInstance builds the view and exposes a
 * bridge object that page scripts can call. The "url" and "html" props load content into the view.
 * addEventEmitters installs the client classes from X5WebView, which fire loading and progress
 * events, and getExportedCustomDirectEventTypeConstants maps those event names to JS prop names.
 * getCommandsMap and receiveCommand turn JS command calls into navigation or script injection,
 * while all events reach JS through X5WebView.dispatchEvent, keyed by the view's React tag.
 */
package com.calrifen.tbswebview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.calrifen.tbswebview.utils.X5WebView;
import com.tencent.smtt.sdk.WebSettings;

import java.util.Map;

import javax.annotation.Nullable;

public class X5WebViewManager extends SimpleViewManager<X5WebView> {

    private final String TAG = "X5WebViewManager";
    /**
     * Page scripts must use this exact global name; renaming it breaks every page that calls the
     * bridge.
     */
    private final String REACT_NATIVE_WEBVIEW = "ReactNativeWebView";

    /**
     * receiveCommand switches on these ids and getCommandsMap publishes them to JS, so both must
     * use the same constants.
     */
    public static final int GEEK_COMMAND_GO_BACK = 1;
    public static final int GEEK_COMMAND_GO_FORWARD = 2;
    public static final int GEEK_COMMAND_RELOAD = 3;
    public static final int GEEK_COMMAND_INJECT_JAVASCRIPT = 4;
    public static final String REACT_CLASS = "X5WebView";

    @Override
    protected X5WebView createViewInstance(final ThemedReactContext reactContext) {
        // The single-argument X5WebView constructor already applies these settings through
        // initWebViewSettings; the block below sets the same values again on the new instance.
        final X5WebView x5WebView = new X5WebView(reactContext);
        WebSettings webSetting = x5WebView.getSettings();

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
        // Long.MAX_VALUE leaves the app cache with no practical size limit.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE makes resources load from the network instead of the HTTP cache, even
        // though the app cache is enabled above.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 暴露给网页的 window.ReactNativeWebView.onMessage
        x5WebView.addJavascriptInterface(new Object(){
            // Only methods carrying @JavascriptInterface can be called from the page.
            @JavascriptInterface
            public void onMessage (String action) {
                Log.d(TAG,"onMessage");
                // Wraps the page's string under "data" and emits it as onMessage, which reaches JS
                // because getExportedCustomDirectEventTypeConstants registers that name.
                WritableMap event = Arguments.createMap();
                event.putString("data", action);
                X5WebView.dispatchEvent(x5WebView, reactContext, "onMessage", event);
                return;
            }
        }, REACT_NATIVE_WEBVIEW);
        return x5WebView;
    }


    /**
     * Loads the URL and also stores it in the view, so X5WebView.getUrl can report it before the
     * engine has a current URL of its own.
     */
    @ReactProp(name = "url")
    public void setUrl (X5WebView x5WebView, String url) {
        Log.d(TAG,"setUrl=" + url);
        x5WebView.loadUrl(url);
        x5WebView.setUrl(url);
    }

    /**
     * The charset goes into the MIME type so that non-ASCII HTML is decoded as UTF-8.
     */
    @ReactProp(name = "html")
    public void setHtml (X5WebView x5WebView, String html) {
        Log.d(TAG,"setHtml=" + html);
        x5WebView.loadData(html,"text/html;charset=utf-8","UTF-8");
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        Log.d(TAG,"getExportedCustomDirectEventTypeConstants");
        // Each entry maps the native name passed to dispatchEvent to a JS prop, and the names must
        // match exactly; for example, dispatchEvent(..., "onLoadingFinish", ...) reaches the
        // onLoadingFinish prop.
        Map<String, Object> export = super.getExportedCustomDirectEventTypeConstants();
        // TODO 消息回调 如果没写addJavascriptInterface，使用reactnative方式再这里添加
        export.put("onMessage", MapBuilder.of("registrationName", "onMessage"));
        // TODO 进度条
        export.put("onProgressChanged", MapBuilder.of("registrationName", "onProgressChanged"));
        // TODO 页面加载完毕
        export.put("onLoadingFinish", MapBuilder.of("registrationName", "onLoadingFinish"));
        // TODO 开始加载
        export.put("onLoadingStart", MapBuilder.of("registrationName", "onLoadingStart"));
        // TODO 页面加载错误
        export.put("onLoadingError", MapBuilder.of("registrationName", "onLoadingError"));
        return export;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, X5WebView view) {
        // Replaces the default clients so that page start, finish, error and progress callbacks
        // are forwarded to JS as events.
        super.addEventEmitters(reactContext, view);
        view.setWebViewClient(new X5WebView.RNCWebViewClient(reactContext));
        view.setWebChromeClient(new X5WebView.RNCWebViewChromeClient(reactContext));
    }

    // 注意，返回的map中的key必须与下面switch中定义的case名字相同
    @Override
    public Map<String, Integer> getCommandsMap() {
        Log.d(TAG,"getCommandsMap");
        // These names are what JS sees; for example, Commands.reload resolves to 3, which
        // receiveCommand handles as GEEK_COMMAND_RELOAD.
        return MapBuilder.<String, Integer>builder()
                .put("goBack", GEEK_COMMAND_GO_BACK)
                .put("goForward", GEEK_COMMAND_GO_FORWARD)
                .put("reload", GEEK_COMMAND_RELOAD)
                .put("injectJavaScript", GEEK_COMMAND_INJECT_JAVASCRIPT)
                .build();
    }

    @Override
    public void receiveCommand(X5WebView root, int commandId, @Nullable ReadableArray args) {
        Log.d(TAG,"receiveCommand：commandId=" + commandId);
        // Ids not listed below fall through the switch and do nothing.
        switch (commandId) {
            case GEEK_COMMAND_GO_BACK:
                root.goBack();
                break;
            case GEEK_COMMAND_GO_FORWARD:
                root.goForward();
                break;
            case GEEK_COMMAND_RELOAD:
                root.reload();
                break;
            case GEEK_COMMAND_INJECT_JAVASCRIPT:
                // The script to run is taken from the first element of args.
                root.evaluateJavascriptWithFallback(args.getString(0));
                break;
        }
    }

    /**
     *使用方法，在js可以这样调用
     * UIManager.getViewManagerConfig("X5WebView").Commands.goBack
     *
     */
    @Override
    public String getName() {
        // Must equal the name JS uses to look up the native component and its commands.
        return REACT_CLASS;
    }


}
