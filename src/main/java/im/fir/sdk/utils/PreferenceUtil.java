/*
 * Saves, reads and deletes typed values in one private SharedPreferences file, choosing the typed
 * setter or getter from the runtime class of the value passed in. Writes, clears and removals each
 * open a new editor and commit it.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store Preference for Sdk
 */
public final class PreferenceUtil {
  /**
   * All four methods use this file name, so they share one store.
   */
  private static final String prefsName = "FIR_SDK";

  private static void putPreference(Context context, String key, Object object) {
    // Dispatch is by simple class name, so only String, Integer, Boolean, Float and Long are
    // written; any other type commits an empty edit, and a null object throws on getClass.
    String type = object.getClass().getSimpleName();
    SharedPreferences preferences = context
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();

    if ("String".equals(type)) {
      editor.putString(key, (String) object);
    } else if ("Integer".equals(type)) {
      editor.putInt(key, (Integer) object);
    } else if ("Boolean".equals(type)) {
      editor.putBoolean(key, (Boolean) object);
    } else if ("Float".equals(type)) {
      editor.putFloat(key, (Float) object);
    } else if ("Long".equals(type)) {
      editor.putLong(key, (Long) object);
    }

    // commit writes synchronously and blocks the calling thread until the store is saved.
    editor.commit();
  }

  private static Object getPreference(Context context, String key, Object defaultObject) {
    // The default fixes the type read: 0 reads an int and 0L a long. A key stored as another type
    // makes SharedPreferences throw ClassCastException, and an unsupported default type gives
    // null.
    String type = defaultObject.getClass().getSimpleName();
    SharedPreferences preferences = context
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE);

    if ("String".equals(type)) {
      return preferences.getString(key, (String) defaultObject);
    } else if ("Integer".equals(type)) {
      return preferences.getInt(key, (Integer) defaultObject);
    } else if ("Boolean".equals(type)) {
      return preferences.getBoolean(key, (Boolean) defaultObject);
    } else if ("Float".equals(type)) {
      return preferences.getFloat(key, (Float) defaultObject);
    } else if ("Long".equals(type)) {
      return preferences.getLong(key, (Long) defaultObject);
    }
    return null;
  }

  private static void clearPreferences(Context context) {
    SharedPreferences preferences = context
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    editor.commit();
  }

  private static void removePreference(Context context, String key) {
    SharedPreferences preferences = context
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(key);
    editor.commit();
  }
}
