/*
 * Writes SDK log lines to logcat: debug output under the tag FIR_SDK only while DEBUG is true, and
 * errors always, under FIR_SDK or a tag the caller gives.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class Logger {

  public static final String TAG = "FIR_SDK";

  /**
   * Off by default; set it to true to make both debug methods print.
   */
  public static boolean DEBUG = false;

  private static void showToast(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  public static void logDebug(String message) {
    if (DEBUG) {
      Log.d(TAG, message);
    }
  }

  public static void logDebugMessage(String message) {
    if (DEBUG) {
      Log.d(TAG, message);
    }
  }

  public static void logError(String tag, String message) {
    Log.e(tag, message);
  }

  public static void logErrorMessage(String message) {
    Log.e(TAG, message);
  }
}
