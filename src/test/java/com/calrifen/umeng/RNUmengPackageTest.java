package com.calrifen.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calrifen.ReactNativeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNUmengPackageTest {

  private ReactNativeStandIn js;
  private RNUmengModule module;

  @Before
  public void registerModule() {
    js = new ReactNativeStandIn();
    module = (RNUmengModule) js.nativeModule(new RNUmengPackage(), "RNUmeng");
  }

  @After
  public void close() {
    js.close();
  }

  private void saveToken(String token) {
    // commit() writes synchronously, so the token is stored before the module reads it.
    js.activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("deviceToken", token).commit();
  }

  @Test
  public void fetchDeviceTokenResolvesTheSavedToken() {
    saveToken("token-1");
    // onHostResume makes the activity current; the last test leaves this out and gets a rejection.
    js.reactContext.onHostResume(js.activity);
    module.fetchDeviceToken(js.promise());
    assertEquals("[resolve[token-1]]", js.promised.toString());
  }

  @Test
  public void fetchDeviceTokenRejectsWithoutAToken() {
    js.reactContext.onHostResume(js.activity);
    module.fetchDeviceToken(js.promise());
    assertEquals(1, js.promised.size());
    // Only the prefix is checked: code -1, with the message left open.
    assertTrue(js.promised.get(0), js.promised.get(0).startsWith("reject[-1, "));
  }

  @Test
  public void fetchDeviceTokenRejectsWithoutACurrentActivity() {
    saveToken("token-1");
    module.fetchDeviceToken(js.promise());
    assertEquals(1, js.promised.size());
    assertTrue(js.promised.get(0), js.promised.get(0).startsWith("reject[-1, "));
  }
}
