/*
 * Converts Android Bundles to org.json form. A single Bundle becomes a flat JSON object with the
 * same keys and values, and a map of Bundles becomes a nested JSON string. A JSONException is
 * printed and makes the result null.
 */
package im.fir.sdk.utils;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class BundleJson {

  public static JSONObject bundleToJson(Bundle bundle) {
    try {
      JSONObject json = new JSONObject();
      Set<String> keys = bundle.keySet();
      for (String key : keys) {
        // put with a null value removes the key, so Bundle entries holding null are absent from
        // the JSON.
        json.put(key, bundle.get(key));
      }
      return json;
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Each map key maps to an object of that Bundle's values read with getString, so non-string
   * values come out null and are dropped; a Bundle with no keys adds nothing for its map key.
   */
  private static String mapToJsonString(Map<String, Bundle> map) {
    try {
      JSONObject json = new JSONObject();
      Iterator<String> iter = map.keySet().iterator();
      while (iter.hasNext()) {
        JSONObject jsonOne = new JSONObject();
        String key = iter.next();
        Bundle bundleOne = map.get(key);
        Set<String> keys = bundleOne.keySet();
        for (String keyOne : keys) {
          jsonOne.put(keyOne, bundleOne.getString(keyOne));
          json.put(key, jsonOne);
        }
      }
      return json.toString();
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }
}
