/*
 * Handles the server's answer for one cached crash file. A success body whose status is "ok", or
 * whose errors field equals "request_id repeated", deletes the file. Any other success body and
 * every failure leave the file for the next upload attempt.
 */
package im.fir.sdk.crash;

import com.loopj.android.http.JsonHttpResponseHandler;
import im.fir.sdk.utils.Logger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

final class CrashUploadHandler extends JsonHttpResponseHandler{

    final CrashHandler crashHandler;
    private final String logName;

    CrashUploadHandler(CrashHandler crashHandler, String logName) {
        this.crashHandler = crashHandler;
        this.logName = logName;
    }

    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            if(response.has("status") && response.getString("status").equals("ok")){
                this.crashHandler.deleteCrashLog(logName);
                return;
            }
            // A repeated request id means the server already holds this report, so the file is
            // deleted rather than sent again.
            if(response != null && response.has("errors") && response.getString("errors").equals("request_id repeated")){
                this.crashHandler.deleteCrashLog(logName);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only logs the failure; the file is kept and posted again the next time a CrashHandler is
     * constructed with a connected network.
     */
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
            Logger.logDebugMessage(errorResponse.toString());
        } else {
            Logger.logDebugMessage("request error!");
        }

    }
}
