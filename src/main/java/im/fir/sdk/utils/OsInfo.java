/*
 * Gathers a snapshot of the device and app environment from system services, the file system,
 * /proc and Build. It stores the snapshot in DeviceInfo's static fields and returns the same
 * values as JSON through BundleJson. collectDeviceInfo is the public entry point and calls the
 * private helpers one after another. getMetaData separately reads one value from the manifest's
 * application meta-data. Most helpers use the caller's Context to reach system services, and some
 * of these Android calls need the matching permission, such as phone state for the device id.
 */
package im.fir.sdk.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import im.fir.sdk.module.DeviceInfo;

import org.json.JSONObject;

public final class OsInfo {
  private static final String TAG = "OsInfoUtil";

  /**
   * 是否已经Root
   */
  private static boolean isDeviceRooted() {
    // Starts false, so any error while probing the file system reports the device as not rooted.
    boolean rooted = false;
    try {
      boolean exist = new File("/system/bin/su").exists();
      boolean exist2 = new File("/system/xbin/su").exists();
      // Rooted means a su binary exists at one of these two fixed paths.
      rooted = exist || exist2;
    } catch (Exception e) {
      Logger.logDebug(e.getMessage());
      e.printStackTrace();
    }

    return rooted;
  }

  /**
   * 获取磁盘空间信息
   */
  private static Bundle getStorageInfo() {
    File file = null;
    StatFs fs = null;
    // Measures external storage when it is mounted and the internal data partition otherwise; both
    // branches put the same two keys.
    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    Bundle bundle = new Bundle();

    if (sdCardExist) {
      file = Environment.getExternalStorageDirectory();
      fs = new StatFs(file.getPath());
      long blockSize = fs.getBlockSize();// 块大小，单位byte
      long availCount = fs.getAvailableBlocks();// 可用的存储块数量
      long blockCount = fs.getBlockCount();// 总存储块数量
      // Block count times block size gives bytes, and dividing by 1024 gives kilobytes: 1,000,000
      // blocks of 4096 bytes give 4,000,000 KB. The product is computed in long and stored as a
      // string.
      bundle.putString("total_space", blockCount*blockSize/1024 + ""); // 单位kb
      bundle.putString("free_space", availCount*blockSize/1024 + ""); // 单位kb
      return bundle;
    } else {
      file = Environment.getDataDirectory();
      fs = new StatFs(file.getPath());
      long blockSize = fs.getBlockSize();// 块大小，单位byte
      long blockCount = fs.getBlockCount();// 总存储块数量
      long availCount = fs.getAvailableBlocks();// 可用的存储块数量
      bundle.putString("total_space", blockCount*blockSize/1024 + ""); // 单位kb
      bundle.putString("free_space", availCount*blockSize/1024 + ""); // 单位kb
      // Only this internal-storage branch logs, in megabytes: 256,000 free blocks of 4096 bytes
      // give 1,024,000 KB, logged as 1000M.
      Logger.logDebug("可用的block数目：:" + availCount + ",可用大小:" + availCount*blockSize/1024/1024 + "M");
    }

    return bundle;
  }

  /**
   * 获取可用RAM
   */
  private static long getAvailableMemory(Context context) {
    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    // availMem is in bytes; dividing by 1024 gives kilobytes, the same unit as the storage and
    // total RAM figures.
    long availMem = mi.availMem/1024;
    return availMem;
  }

  /**
   * 注册广播获取电池电量
   */
  private static void registerBatteryReceiver(Context context) {
    BatteryReceiver batteryReceiver = new BatteryReceiver();
    // The battery-changed broadcast is sticky, so the current level is delivered right after
    // registering, and the receiver then unregisters itself.
    context.registerReceiver(batteryReceiver,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  /**
   * 获得总内存RAM
   */
  private static long getTotalMemory() {
    String path = "/proc/meminfo";
    String line = null;
    BufferedReader reader = null;
    try {
      reader =
          new BufferedReader(new FileReader(path), 8);
      // Only the first line is read; on Linux, /proc/meminfo starts with the MemTotal entry.
      line = reader.readLine();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Keeps the text between the first colon and the first 'k': "MemTotal:  3809036 kB" gives
    // 3809036, already in kilobytes.
    return Integer.parseInt(line.substring(line.indexOf(':') + 1, line.indexOf('k')).trim());
  }

  /**
   * 检查网络连接状态
   */

  private static boolean isNetworkConnected(Context context) {
    ConnectivityManager connectivity = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns true on the first network in the CONNECTED state; a null or empty array, or no
    // connected network, gives false.
    NetworkInfo[] info = connectivity.getAllNetworkInfo();
    if (info != null) {
      for (int i = 0; i < info.length; i++) {
        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 应用是否是Debug
   */
  private static boolean isDebuggable() {
    // Scans Build's declared fields for one named is_debuggable, ignoring case, and reads it by
    // reflection; if no such field exists, the result stays false.
    Field[] fields = Build.class.getDeclaredFields();
    boolean debuggable = false;

    for (Field f : fields) {
      if (!f.getName().equalsIgnoreCase("is_debuggable")) {
        continue;
      }
      try {
        f.setAccessible(true);
        // For a static field the argument to get is ignored. The value's text is parsed, so
        // anything other than "true" gives false. On an exception the error is logged and the scan
        // goes on.
        debuggable = Boolean.parseBoolean(f.get("is_debuggable").toString());
        break;
      } catch (Exception e) {
        Logger.logError(TAG, e.toString());
      }
    }

    return debuggable;
  }

  /**
   * 获取应用的版本信息
   */
  private static Bundle getVersionBundle(Context context) {
    PackageInfo info = null;
    Bundle bundle = new Bundle();
    try {
      PackageManager manager = context.getPackageManager();
      info = manager.getPackageInfo(context.getPackageName(), 1);
      if (info != null) {
        // A null versionName is stored as the text "null". Both values are strings, kept under
        // version_Name and version_Code with those capitals.
        String versionName = (String)(info.versionName == null ? "null":info.versionName);
        String versionCode = info.versionCode+"";
        bundle.putString("version_Name", versionName);
        bundle.putString("version_Code", versionCode);
      }

      // If getPackageInfo returns null, an empty bundle comes back; only NameNotFoundException
      // leads to null.
      return bundle;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logErrorMessage(e.toString());
      return null;
    }
  }

  /**
   * 通过TelephonyManager获取设备DeviceId
   */
  private static String getDeviceId(Context context) {
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    // TelephonyManager returns null when no device id is available.
    return tm.getDeviceId();
  }

  /**
   * 得到展示分辨率的纵横分别像素数目
   */
  private static String getScreenResolution(Context context) {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;

    // Pixel counts of the default display in its current rotation, joined with an asterisk, for
    // example 1080*1920.
    return width + "*" + height;
  }

  /**
   * 获取运行当前Activity名称
   */
  private static String getTopActivityName(Context context) {
    ActivityManager activityManager = (ActivityManager)context
        .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
        .getRunningTasks(1);
    // getRunningTasks(1) returns at most one task, the most recent, and its top activity is the
    // one in front.
    ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
    ComponentName componentName = runningTaskInfo.topActivity;
    String packageName = componentName.getPackageName();
    String shortClassName = componentName.getShortClassName();
    // When the class is inside the package, its short name starts with a dot: "a.b" and ".Main"
    // give "a.b.Main".
    return packageName + shortClassName;
  }

  /**
   * 获取屏幕方向
   */
  private static String getOrientation(Context context) {
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    // getOrientation returns the display rotation: 0 maps to portrait, 1 to landscape, and 2 or 3
    // to an empty string.
    int orientation = display.getOrientation();

    if (orientation == 0) {
      Logger.logDebug("当前手机处于竖屏");
      return "portrait";
    } else if (orientation == 1) {
      Logger.logDebug("当前手机处于横屏");
      return "landscape";
    } else {
      return "";
    }
  }

  /**
   * 获取application中指定的meta-data
   */
  public static String getMetaData(Context context, String key) {
    ApplicationInfo appInfo;
    Object value = null;
    String packageName = context.getPackageName();
    PackageManager packageManager = context.getPackageManager();

    try {
      appInfo = packageManager.
          getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      // A missing meta-data block and a missing key both end at the null check below, so every
      // failure logs the same message and returns an empty string.
      if (appInfo != null && appInfo.metaData != null) {
        value = appInfo.metaData.get(key);
      }
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logErrorMessage("init FIRSdk error, please edit your secretKey or appid in Manifest");
      return "";
    }

    if (value == null) {
      Logger.logErrorMessage("init FIRSdk error, please edit your secretKey or appid in Manifest");
      return "";
    }

    // toString turns non-string meta-data into text; for example, an integer value 42 comes back
    // as "42".
    return value.toString();
  }

  /**
   * Runs each helper once, in order, saves the results into DeviceInfo and then builds a new
   * Bundle from those fields, so the returned JSON and DeviceInfo hold the same snapshot. A helper
   * that throws, for example on a missing permission, ends the call, and DeviceInfo may then hold
   * only part of the new values.
   */
  public static JSONObject collectDeviceInfo(Context context) {
    /** 是否已经Root*/
    boolean isRooted = isDeviceRooted();
    /** 当前操作系统类型 */
    String osType = "android";
    /** 硬盘总容量 */
    String totalSpace;
    /** 硬盘剩余空间 */
    String freeSpace;
    /** 运行内存可用空间 */
    String freeRam;
    /** 展示样式 */
    String portrait;
    /** 运行内存总空间 */
    String totalRam;
    /** 设备国际唯一码 */
    String deviceId;

    // 磁盘空间信息
    Bundle bundle = getStorageInfo();
    // Both values are kilobyte strings from getStorageInfo.
    totalSpace = bundle.getString("total_space");
    freeSpace = bundle.getString("free_space");

    // 可用内存
    freeRam = getAvailableMemory(context) + "";

    // 总内存RAM
    totalRam = getTotalMemory() + "";

    // 屏幕方向
    portrait = getOrientation(context);

    // 网络连接类型
    String networkType = NetworkUtil.getNetworkType(context);

    // 获取设备deviceId
    deviceId = getDeviceId(context);

    // From here on the DeviceInfo fields are overwritten, so they keep the latest snapshot for
    // later readers.
    DeviceInfo.osVersion = Build.VERSION.RELEASE;
    DeviceInfo.isRooted = isRooted;
    DeviceInfo.totalSpace = totalSpace;
    DeviceInfo.freeSpace = freeSpace;
    DeviceInfo.freeRam = freeRam;
    DeviceInfo.portrait = portrait;
    DeviceInfo.totalRam = totalRam;
    DeviceInfo.networkType = networkType;
    DeviceInfo.deviceId = deviceId;
    DeviceInfo.resolution = getScreenResolution(context);
    DeviceInfo.className = getTopActivityName(context);
    DeviceInfo.brand = Build.BRAND;
    DeviceInfo.subBrand = Build.MODEL;
    DeviceInfo.isDebuggable = isDebuggable();

    // Keys and types match DeviceInfo's own export, and null strings, such as a missing device id,
    // are dropped by BundleJson.
    Bundle deviceBundle = new Bundle();
    deviceBundle.putString("os_version", DeviceInfo.osVersion);
    deviceBundle.putBoolean("is_rooted", DeviceInfo.isRooted);
    deviceBundle.putString("os_type", osType);
    deviceBundle.putString("brand", DeviceInfo.brand);
    deviceBundle.putString("sub_brand", DeviceInfo.subBrand);
    deviceBundle.putString("total_space", DeviceInfo.totalSpace);
    deviceBundle.putString("free_space", DeviceInfo.freeSpace);
    deviceBundle.putString("free_ram", DeviceInfo.freeRam);
    deviceBundle.putString("portrait", DeviceInfo.portrait);
    deviceBundle.putString("total_ram", DeviceInfo.totalRam);
    deviceBundle.putString("network_type", DeviceInfo.networkType);
    deviceBundle.putString("device_id", DeviceInfo.deviceId);
    deviceBundle.putString("resolution", DeviceInfo.resolution);
    deviceBundle.putString("class_name", DeviceInfo.className);
    deviceBundle.putBoolean("is_debuggable", DeviceInfo.isDebuggable);

    JSONObject jsonObject = BundleJson.bundleToJson(deviceBundle);

    return jsonObject;
  }

  private static String formatDate(Date date) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    return df.format(date);
  }
}
