/*
 * Holds the current error's title, md5 and stack in static fields and exports them as JSON under
 * the same names; fields that are still null are left out.
 */
package im.fir.sdk.module;

import android.os.Bundle;

import im.fir.sdk.utils.BundleJson;

import org.json.JSONObject;

public final class ErrorInfo {
  public static String title;
  public static String md5;
  public static String stack;

  public static JSONObject getErrorInfo() {
    Bundle bundle = new Bundle();

    bundle.putString("title", title);
    bundle.putString("md5", md5);
    bundle.putString("stack", stack);

    return BundleJson.bundleToJson(bundle);
  }
}
