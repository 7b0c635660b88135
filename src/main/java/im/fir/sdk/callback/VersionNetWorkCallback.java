package im.fir.sdk.callback;

/**
 * for check fir version update, setting this callback
 */
public interface VersionNetWorkCallback {
    void onSuccess(String result,boolean backFlag);
    void onFailure(String errorString,Throwable throwable);
    void onFinish();
}
