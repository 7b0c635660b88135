/*
 * Keeps one device snapshot in static fields shared by the whole process and turns it into a JSON
 * object through a Bundle and BundleJson. OsInfo.collectDeviceInfo sets every field except the
 * constant osType. Until that call runs, the string fields read as null and the flags as false.
 */
package im.fir.sdk.module;

import android.os.Bundle;

import im.fir.sdk.utils.BundleJson;

import org.json.JSONObject;

public final class DeviceInfo {
  public static String osVersion;
  public static boolean isRooted;
  public static final String osType = "android";
  public static String brand;
  public static String subBrand;
  public static String totalSpace;
  public static String freeSpace;
  public static String freeRam;
  public static String portrait;
  public static String totalRam;
  public static String networkType;
  public static String deviceId;
  public static String resolution;
  public static String className;
  public static boolean isDebuggable;

  /**
   * The two flags go in with putBoolean, so they become JSON true or false. Every other value
   * stays a string, and a null string field drops its key from the result.
   */
  private static JSONObject getDeviceInfo() {
    Bundle bundle = new Bundle();

    bundle.putString("os_version", osVersion);
    bundle.putBoolean("is_rooted", isRooted);
    bundle.putString("os_type", osType);
    bundle.putString("brand", brand);
    bundle.putString("sub_brand", subBrand);
    bundle.putString("total_space", totalSpace);
    bundle.putString("free_space", freeSpace);
    bundle.putString("free_ram", freeRam);
    bundle.putString("portrait", portrait);
    bundle.putString("total_ram", totalRam);
    bundle.putString("network_type", networkType);
    bundle.putString("device_id", deviceId);
    bundle.putString("resolution", resolution);
    bundle.putString("class_name", className);
    bundle.putBoolean("is_debuggable", isDebuggable);

    return BundleJson.bundleToJson(bundle);
  }
}
