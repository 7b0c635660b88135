/*
 * Marks registration as done: on a JSON success response it logs the body and stores true under
 * "bughd" in the "FIR_SDK" preferences. FirSdk.sendRequest reads that flag and skips future
 * registrations.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.JsonHttpResponseHandler;
import im.fir.sdk.utils.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

final class InitResponseHandler extends JsonHttpResponseHandler{

    private final Context context;

    InitResponseHandler(Context context) {
        this.context = context;
    }

    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Logger.logDebugMessage("init success: "+response.toString());
        SharedPreferences.Editor editor = context.getSharedPreferences("FIR_SDK", Context.MODE_PRIVATE).edit();
        editor.putBoolean("bughd", true);
        editor.commit();
    }

    
}
