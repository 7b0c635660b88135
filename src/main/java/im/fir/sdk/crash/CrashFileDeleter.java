/*
 * Deletes one cached crash report at the handler's files directory plus "/crashLog/" plus the
 * given name. CrashHandler.deleteCrashLog runs it on a new thread after the server acknowledges
 * the upload.
 */
package im.fir.sdk.crash;

import im.fir.sdk.utils.Logger;

import java.io.File;

final class CrashFileDeleter implements Runnable {

    final CrashHandler crashHandler;
    private final String fileName;

    CrashFileDeleter(CrashHandler crashHandler, String fileName) {
        this.crashHandler = crashHandler;
        this.fileName = fileName;
    }

    public final void run() {
        String path = crashHandler.mContext.getFilesDir()+"/crashLog/"+fileName;
        Logger.logDebug(path);
        File file = new File(path);
        // A missing path or a directory is left alone.
        if(file.exists() && file.isFile()){
            file.delete();
        }
    }
}
