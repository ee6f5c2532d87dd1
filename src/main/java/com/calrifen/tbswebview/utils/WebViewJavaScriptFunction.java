/*
 * Declares a callback that receives a JSON string from page JavaScript.
 */
package com.calrifen.tbswebview.utils;

public interface WebViewJavaScriptFunction {

    void onJsFunctionCalled(String json);
}
