/*
 * Stores the app's name, build, version and id in static fields shared across the process and
 * exports them as a JSON object, by way of a Bundle, under the keys app_name, build, version and
 * app_id.
 */
package im.fir.sdk.module;

import android.os.Bundle;

import im.fir.sdk.utils.BundleJson;

import org.json.JSONObject;

public final class AppInfo {
  public static String appName;
  public static String build;
  public static String version;
  public static String appId;

  public static JSONObject getAppInfo() {
    Bundle bundle = new Bundle();

    bundle.putString("app_name", appName);
    bundle.putString("build", build);
    bundle.putString("version", version);
    bundle.putString("app_id", appId);

    return BundleJson.bundleToJson(bundle);
  }
}
