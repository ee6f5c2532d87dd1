/*
 * Exposes a React Native module named "RNUmeng". Its fetchDeviceToken method reads a device token
 * from the current activity's private "data" shared preferences under the key "deviceToken" and
 * resolves the JS promise with it. If the token is absent, empty or cannot be read, the promise is
 * rejected with code "-1".
 */
package com.calrifen.umeng;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nullable;

public class RNUmengModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;


  public RNUmengModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RNUmeng";
  }

  /**
   * Resolves a context to an Activity: an Activity is returned as is, a ReactContext resolves
   * through its current activity, and anything else, including null, gives null.
   */
  @Nullable
  public static Activity getActivity(Context context) {
    if (context == null) {
      return null;
    } else if (context instanceof Activity) {
      return (Activity)context;
    } else {
      return context instanceof ReactContext ? getActivity(((ReactContext)context).getCurrentActivity()) : null;
    }
  }


  @ReactMethod
  public void fetchDeviceToken(Promise promise){
    try {
      if (reactContext!=null) {
        // With no current activity, getActivity returns null and this call throws; the catch below
        // turns that into the same rejection.
        String deviceToken = getActivity(reactContext).getSharedPreferences("data", Context.MODE_PRIVATE).getString("deviceToken", "");
        // A missing key yields the "" default, so an absent token and an empty one both reject.
        if (!"".equals(deviceToken)) {
          promise.resolve(deviceToken);
        } else {
          promise.reject("-1", "deviceToken为空");
        }
      }else{
        promise.reject("-1", "deviceToken为空");
      }
    }catch (Exception e) {
      promise.reject("-1","deviceToken为空");
    }
  }
}
