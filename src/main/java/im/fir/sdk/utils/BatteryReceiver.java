/*
 * Handles one battery-changed broadcast, turns the raw level into a percentage and logs it.
 */
package im.fir.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    // Unregistering first makes each registration report only once.
    context.unregisterReceiver(this);
    int rawLevel = intent.getIntExtra("level", -1);
    int scale = intent.getIntExtra("scale", -1);
    int level = -1;
    if(rawLevel >= 0 && scale > 0) {
      // Integer percentage: level 45 on scale 50 gives 90; a missing level or a scale of zero logs
      // -1.
      level = rawLevel * 100 / scale;
    }

    Logger.logDebug("Battery Level Remaining: " + level + "%");
  }
}
