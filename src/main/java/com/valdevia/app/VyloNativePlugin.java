/*
 * Capacitor plugin "VyloNative" that the page calls to open PlayerActivity with the url, title, ua
 * and startMs extras, and that answers the call with the player's result extras.
 */
package com.valdevia.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VyloNative")
public class VyloNativePlugin extends Plugin {
  @PluginMethod
  public void play(PluginCall call) {
    Intent intent = new Intent(getContext(), PlayerActivity.class);
    intent.putExtra("url", call.getString("url"));
    intent.putExtra("title", call.getString("title"));
    intent.putExtra("ua", call.getString("ua"));
    // getLong gives its default for a JSON integer, so the number is read from the data itself.
    intent.putExtra("startMs", call.getData().optLong("startMs", 0));
    startActivityForResult(call, intent, "playResult");
  }

  // PlayerActivity rend RESULT_OK à chaque sortie ; RESULT_CANCELED veut dire qu'il n'a rien lu.
  @ActivityCallback
  private void playResult(PluginCall call, ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK) {
      call.reject("Player closed without a result");
      return;
    }
    JSObject ret = new JSObject();
    ret.put("pos", data.getLongExtra("pos", 0));
    ret.put("dur", data.getLongExtra("dur", 0));
    ret.put("info", data.getStringExtra("info"));
    ret.put("ended", data.getBooleanExtra("ended", false));
    ret.put("error", data.getStringExtra("error"));
    call.resolve(ret);
  }
}
