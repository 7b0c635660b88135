/*
 * Replaces the process-wide default uncaught-exception handler, keeping the previous one so each
 * crash can be passed on. On a crash it builds a signed JSON report with a random UUID as request
 * id and writes it to crashLog/<uuid> under the files directory rather than sending it. Cached
 * files are posted when a later CrashHandler is constructed, if any network is connected. Each
 * post carries a CrashUploadHandler, which calls deleteCrashLog only on an "ok" status or a
 * "request_id repeated" error, so the file stays for the next attempt after a failed upload.
 * Reports read FirSdk.GENERAL_KEY, so FirSdk.init must set it first.
 */
package im.fir.sdk.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.fir.sdk.FirSdk;
import im.fir.sdk.data.HttpClient;
import im.fir.sdk.module.AppInfo;
import im.fir.sdk.module.ErrorInfo;
import im.fir.sdk.utils.Logger;
import im.fir.sdk.utils.Md5Utils;
import im.fir.sdk.utils.OsInfo;
import im.fir.sdk.utils.SignatureUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";
    /**
     * Captured before this instance replaces it; may be null when no handler was installed
     * earlier.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Package-private so that CrashFileDeleter can build the crashLog path from its files
     * directory.
     */
    Context mContext;
    private Thread crashThread;
    private Throwable lastThrowable;

    public CrashHandler(Context context) {
        mContext = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Runs on the constructing thread during init, so reports cached by an earlier crashed run
        // are sent on the next start.
        uploadCachedLogs();
    }

    @Override
    public final void uncaughtException(Thread thread,
                                        Throwable throwable) {
        try {
            // The report is written before delegating, because the process may end once the
            // previous handler runs.
            saveCrash(throwable);
            if (null != defaultHandler) {
                defaultHandler.uncaughtException(thread, throwable);
            }else{
                Logger.logErrorMessage("FirCrashHandler is disable,please check.");
            }
        } catch (Throwable t) {
            if (null != defaultHandler) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }


    private void saveCrash(Throwable e) {
        if (e == null) {
            return;
        }
        // One UUID serves as both file name and request_id, so the server can flag a duplicate
        // upload and the response handler knows which file to delete.
        String requestId = UUID.randomUUID().toString();
        String crashData = buildCrashReport(e, requestId);
        Logger.logDebugMessage("crash---> " + crashData);
        writeCrashFile(requestId, crashData);
    }

    private void writeCrashFile(String requestId, String crashData) {
        try {
            String path = mContext.getFilesDir()+"/crashLog/";
            File dir = new File(path);
            if(!dir.exists()){
                dir.mkdirs();
            }
            try {
                // Opened in append mode, but a fresh UUID makes each crash a new file.
                FileOutputStream fos =new FileOutputStream(path+requestId, true);
                OutputStream outStream = new BufferedOutputStream(fos);
                outStream.write(crashData.getBytes());
                outStream.flush();
                outStream.close();
            } catch (FileNotFoundException e){
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }

        } catch (Exception e) {
            Logger.logErrorMessage("an error occured while writing file... " + e);
        }
    }

    /**
     * Walks the cause chain and prints each throwable's trace in turn: for A caused by B, A's
     * trace comes first, then B's.
     */
    private static String getStackTrace(Throwable th) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Throwable cause = th;
        do {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        } while (cause != null);
        pw.close();
        return sw.toString();
    }

    /**
     * Maps each file name under crashLog to its content decoded as UTF-8; the map is empty when
     * the directory does not exist.
     */
    private HashMap<String, String> loadCrashLogs(){
        HashMap<String, String> crashLogs = new HashMap<String, String>();
        try {
            String path = mContext.getFilesDir()+"/crashLog";
            File dir = new File(path);
            if(!dir.exists()){
                return crashLogs; //Do not exist
            }
            File[] files = dir.listFiles();
            if (files.length > 0) {
                for(int i=0;i<files.length;i++){
                    File file = files[i];
                    String fileName = file.getName();

                    FileInputStream fis=new FileInputStream(path+"/"+fileName);
                    DataInputStream dis=new DataInputStream(fis);
                    //Get the length of the file
                    int length=dis.available();
                    //Create a placeholder buffer appropriate length according to the length of the file
                    byte[] buffer=new byte[length];
                    //Read the file content into the buffer
                    dis.read(buffer);
                    String crashLog = EncodingUtils.getString(buffer,"UTF-8");
                    fis.close();
                    crashLogs.put(fileName, crashLog);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return crashLogs;
    }

    private void uploadCachedLogs(){
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkRunning = false;
        // A connection counts as available if any NetworkInfo is CONNECTED; with none, the files
        // stay on disk until the next construction.
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        if (networkInfos != null) {
            for (int i = 0; i < networkInfos.length; ++i) {
                if(networkInfos[i].getState() == NetworkInfo.State.CONNECTED){
                    networkRunning = true;
                    break;
                }
            }
        }
        if (!networkRunning) {
            Logger.logError(TAG,"please check your network");
            return;
        }

        HashMap<String, String> crashLogs = loadCrashLogs();
        // Files are posted in HashMap key order, not in the order the crashes happened.
        Iterator<String> iterator = crashLogs.keySet().iterator();
        HttpClient client = HttpClient.getInstance();
        while(iterator.hasNext()){
            String fileName = iterator.next();
            String crashLog = crashLogs.get(fileName);
            Logger.logDebugMessage(crashLog);
            try {
                // Each upload gets its own handler holding the file name, so only that file is
                // deleted when its response comes back.
                client.postCrash(mContext, new StringEntity(crashLog, "application/json", "UTF-8"), new CrashUploadHandler(this, fileName));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    void deleteCrashLog(String fileName) {
        // Deletion runs on a separate thread, so the response callback does not touch the file
        // system itself.
        new Thread(new CrashFileDeleter(this, fileName)).start();
    }

    /**
     * Same payload shape as FirSdk.buildInitData, plus request_id. Returns null if JSON building
     * or the package lookup fails.
     */
    private String buildCrashReport(Throwable e,String requestId){
        try{
            JSONObject device = OsInfo.collectDeviceInfo(mContext);

            AppInfo.appId = mContext.getPackageName();
            AppInfo.build = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode+"";
            AppInfo.version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;

            JSONObject app = AppInfo.getAppInfo();

            String stackTrace = getStackTrace(e);
            // toString gives the exception class name plus its message, if it has one.
            ErrorInfo.title = e.toString();
            ErrorInfo.stack = stackTrace;
            // Hashes the stack trace together with the build and version, so the same crash in the
            // same build always yields the same value, while a new version yields a different one.
            ErrorInfo.md5 = Md5Utils.md5(stackTrace+AppInfo.build+AppInfo.version);

            JSONObject crash = ErrorInfo.getErrorInfo();

            long time = System.currentTimeMillis()/1000;
            JSONObject data = new JSONObject();

            data.put("app",app);
            data.put("crash", crash);
            data.put("device", device);
            data.put("ts", time+"");
            data.put("key", FirSdk.GENERAL_KEY);
            // Same value as the cache file's name, which lets the server report a repeated upload.
            data.put("request_id", requestId);

            data.put("sign", SignatureUtil.computeSignature(time+"",FirSdk.GENERAL_KEY));

            return data.toString();
        } catch(JSONException jsonE) {
            jsonE.printStackTrace();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return null;
    }

}
