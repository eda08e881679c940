/*
 * Robolectric tests that boot MainActivity with its Capacitor bridge and drive the VyloNative
 * plugin the way the page would. start() prepares the WebView package and the bridge config before
 * the activity is created. play() posts a raw bridge message through the androidBridge JavaScript
 * interface and returns the intent the plugin launched. idle() drains the loopers so the bridge's
 * asynchronous work finishes. The tests then feed PlayerActivity results back and read the
 * JavaScript the bridge last evaluated to see what the page receives.
 */
package com.valdevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts MainActivity with the WebView version and service-worker setting that Robolectric needs. */
  static MainActivity start() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    // The config field is private to BridgeActivity, so it is set by reflection after
    // buildActivity creates the instance but before setup runs onCreate.
    Field config = BridgeActivity.class.getDeclaredField("config");
    config.setAccessible(true);
    config.set(controller.get(),
      new CapConfig.Builder(controller.get()).setResolveServiceWorkerRequests(false).create());
    return controller.setup().get();
  }

  /** Posts the page's play call to the bridge and returns the intent that it started. */
  static Intent play(MainActivity activity, MessageHandler bridge, String id, String options) {
    // The message has the shape the page's bridge sends: callbackId ties the later reply to this
    // call, and options is spliced in raw, so it must itself be valid JSON.
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"VyloNative\",\"methodName\":\"play\","
      + "\"options\":" + options + "}");
    idle();
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  static void idle() {
    // Every looper is drained, not only the main one, so work the bridge posted to any of them
    // finishes before the test reads its effects.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
  }

  @Test
  public void startsBridgeWithPluginAndStartPage() throws Exception {
    MainActivity activity = start();
    assertTrue(activity.getBridge().getPlugin("VyloNative").getInstance() instanceof VyloNativePlugin);
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    // open throws if the asset is missing, so this line checks that the start page is packaged.
    activity.getAssets().open("public/index.html").close();
    PackageManager pm = activity.getPackageManager();
    // Both the normal launcher intent and the leanback (TV) launcher intent must resolve to
    // MainActivity.
    for (Intent launch : new Intent[] {pm.getLaunchIntentForPackage("com.valdevia.app"),
      pm.getLeanbackLaunchIntentForPackage("com.valdevia.app")}) {
      assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }
  }

  @Test
  public void pagePlayCallOpensPlayerAndGetsItsResult() throws Exception {
    MainActivity activity = start();
    WebView webView = activity.getBridge().getWebView();
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    Intent intent = play(activity, bridge, "7",
      "{\"url\":\"http://127.0.0.1/v.m3u8\",\"title\":\"Film\",\"ua\":\"UA/1\",\"startMs\":1500}");
    assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("http://127.0.0.1/v.m3u8", intent.getStringExtra("url"));
    assertEquals("Film", intent.getStringExtra("title"));
    assertEquals("UA/1", intent.getStringExtra("ua"));
    assertEquals(1500L, intent.getLongExtra("startMs", 0));
    // These extras stand in for a finished player; the reply checked below must carry them with
    // the same keys, types and order that playResult puts them in.
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("pos", 42L)
      .putExtra("dur", 90L).putExtra("info", "etat=4").putExtra("ended", true).putExtra("error", ""));
    idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("\"callbackId\":\"7\"") && js.contains("\"success\":true")
      && js.contains("{\"pos\":42,\"dur\":90,\"info\":\"etat=4\",\"ended\":true,\"error\":\"\"}"));

    // Empty options and a canceled result with no data make playResult reject, which reaches the
    // page as success false under callbackId 8.
    shadowOf(activity).receiveResult(play(activity, bridge, "8", "{}"), Activity.RESULT_CANCELED, null);
    idle();
    js = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("\"callbackId\":\"8\"") && js.contains("\"success\":false"));
  }
}
