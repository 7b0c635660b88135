package im.fir.sdk.data;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.HttpEntity;

/**
 * One shared client for the crash-report service. Its address is the system property
 * "sdk.server", read at each request.
 */
public final class HttpClient {

    private static final HttpClient instance = new HttpClient();
    private final AsyncHttpClient client = new AsyncHttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /** Registers the app. */
    public void post(Context context, HttpEntity entity, ResponseHandlerInterface handler) {
        send(context, "/init", entity, handler);
    }

    /** Sends one crash report. */
    public void postCrash(Context context, HttpEntity entity, ResponseHandlerInterface handler) {
        send(context, "/crash", entity, handler);
    }

    private void send(Context context, String path, HttpEntity entity, ResponseHandlerInterface handler) {
        String server = System.getProperty("sdk.server", "http://localhost:8080");
        client.post(context, server + path, entity, "application/json", handler);
    }
}
