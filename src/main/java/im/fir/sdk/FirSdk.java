/*
 * Reads a general key from the app's manifest meta-data and checks its form by comparing its
 * characters 16 to 31 with characters 16 to 31 of an MD5 string of its first 16 characters plus
 * "block". If the check passes, it posts a registration JSON with app, crash and device data, a
 * timestamp in seconds and a signature, and only then installs the CrashHandler. init must run
 * first, since it sets the static GENERAL_KEY that both this registration and every crash report
 * read. Registration is skipped once InitResponseHandler has stored true under "bughd" in the
 * "FIR_SDK" preferences.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import im.fir.sdk.crash.CrashHandler;
import im.fir.sdk.data.HttpClient;
import im.fir.sdk.module.AppInfo;
import im.fir.sdk.module.ErrorInfo;
import im.fir.sdk.utils.Logger;
import im.fir.sdk.utils.Md5Utils;
import im.fir.sdk.utils.OsInfo;
import im.fir.sdk.utils.SignatureUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   Entry point of the sdk, sends the device and app information for bug logging.
 */
public class FirSdk {
    /**
     * Set by initSdk from the meta-data and read statically by CrashHandler when it signs each
     * crash report.
     */
    public static String GENERAL_KEY;
    public static String OID;
    private static CrashHandler handler;

    /**
     *  init the fir sdk,nead  add meta-data  field named with "BUG_HD_SDK_GENERAL_KEY" to your'AndroidMainfest,
     * @param context application context
     */
    public static void init(Context context){
        // On any failed check no CrashHandler is created, so uncaught exceptions reach only the
        // previous default handler.
        if(!initSdk(context)){
            Logger.logErrorMessage("init sdk error");
            return ;
        }
        handler = new CrashHandler(context);
    }

    private static boolean initSdk(Context context){
       GENERAL_KEY=OsInfo.getMetaData(context, "BUG_HD_SDK_GENERAL_KEY");
        // The empty branch is the accepted case, so null, empty and the placeholder text
        // "YOUR_GENERAL_KEY" are all rejected.
        if(!(GENERAL_KEY == null || GENERAL_KEY.equals("") || GENERAL_KEY.equals("YOUR_GENERAL_KEY"))){
        }else{
            Logger.logErrorMessage("Please enter your general_key,init error!");
            return false;
        }

        if(GENERAL_KEY==null){
            Logger.logErrorMessage("Please enter your general_key,init error!");
            return false;
        }
        //check: the second half of the key must match the md5 of the first half plus "block"
        String key=GENERAL_KEY;
        // Guards the two substring calls below, which need at least 32 characters; any characters
        // after index 31 are ignored, so a 40-character key is checked on its first 32 only.
        if(key.length()<32){
            Logger.logErrorMessage("invaild general_key,init error!");
            return false;
        }
        String appkey=key.substring(0,16);
        String mark=key.substring(16, 32);
        String app=appkey+"block";
        String md5backstr=Md5Utils.md5(app);
        // substring(16, 32) needs the digest string to be at least 32 characters long.
        String markcharge=md5backstr.substring(16, 32);
        boolean charge=mark.equals(markcharge);
        if(!charge){
            Logger.logErrorMessage("invaild general_key,init error!");
            return false;
        }
        // The registration request goes out before true is returned, which is before the
        // CrashHandler exists.
        sendRequest(context);
        return true;

    }


    public static void sendRequest(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("FIR_SDK", Context.MODE_PRIVATE);
        // This flag is written only by InitResponseHandler on a success response, so until the
        // server answers successfully each init tries to register again.
        boolean registered=sharedPreferences.getBoolean("bughd", false);
        if(registered){
            return;
        }
        HttpClient client = HttpClient.getInstance();
        try {
            String s = buildInitData(context);
            client.post(context, new StringEntity(s, "application/json", "UTF-8"), new InitResponseHandler(context));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * set debug mode
     */
    public static void setDebug(boolean debug){
        Logger.DEBUG = debug;
    }



    private static String buildInitData(Context mContext){
        try{
            JSONObject device = OsInfo.collectDeviceInfo(mContext);

            // AppInfo's static fields are filled here before getAppInfo reads them, and
            // buildCrashReport overwrites the same fields.
            AppInfo.appId = mContext.getPackageName();
            AppInfo.build = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode+"";
            AppInfo.version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;

            JSONObject app = AppInfo.getAppInfo();
            // Sends whatever ErrorInfo's static fields hold at this moment; buildCrashReport is
            // the shown code that writes them.
            JSONObject crash = ErrorInfo.getErrorInfo();

            // Whole seconds, so 1234567 ms gives "1234". The same string is sent as ts and passed
            // to the signature, so the two match.
            long time = System.currentTimeMillis()/1000;
            JSONObject data = new JSONObject();

            data.put("app",app);
            data.put("crash",crash);
            data.put("device",device);
            data.put("ts",time+"");
            data.put("key",GENERAL_KEY);
            data.put("sign", SignatureUtil.computeSignature(time+"",GENERAL_KEY));
            return data.toString();
        } catch(JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
