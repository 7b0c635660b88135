/*
 * Robolectric tests that run FirSdk and CrashHandler against a local CrashServer. The server's
 * port goes into the sdk.server property, which HttpClient reads at each request, so each POST the
 * SDK makes is recorded in server.requests as {path, body}. setUp gives the app a granted
 * phone-state permission, one running task and a general key, and replaces the default
 * uncaught-exception handler with one that records into passedOn. tearDown restores that handler,
 * turns debug logging off and stops the server. loopj delivers replies on the main looper, so
 * tests that wait for a reply run it through await or settle.
 */
package im.fir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import im.fir.sdk.crash.CrashHandler;
import im.fir.sdk.utils.Md5Utils;
import im.fir.sdk.utils.OsInfo;
import im.fir.sdk.utils.SignatureUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.CrashServer;

@RunWith(RobolectricTestRunner.class)
public class FirSdkTest {

    /**
     * Name of the manifest meta-data entry that the first test fills with each key it expects init
     * to reject.
     */
    private static final String KEY_NAME = "BUG_HD_SDK_GENERAL_KEY";
    private Application context;
    private CrashServer server;
    /**
     * Default handler found before setUp replaces it; tearDown puts it back so later tests see the
     * JVM's usual handler.
     */
    private Thread.UncaughtExceptionHandler original;
    /**
     * Every throwable that reaches the default handler CrashHandler hands on to; the crash test
     * expects exactly the one it threw.
     */
    private final List<Throwable> passedOn = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port, so parallel or repeated runs do not collide.
        server = new CrashServer(0);
        System.setProperty("sdk.server", "http://localhost:" + server.port());
        // What a device gives the app: its permissions and one running task.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context.getPackageName(), ".MainActivity");
        // The running task's top activity is what the registration test expects as
        // device.class_name, the package name followed by ".MainActivity".
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        // Set directly rather than through meta-data, so sendRequest signs with it and the test
        // can recompute the sign from the same key.
        FirSdk.GENERAL_KEY = "a test key";
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        // Debug mode is static and outlives the test, so it is reset here or later tests would log
        // debug lines.
        FirSdk.setDebug(false);
        server.stop();
    }

    @Test
    public void initWithoutAValidKeyPostsNothingAndInstallsNoHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Bundle metaData = new Bundle();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        for (String key : new String[] {null, "YOUR_GENERAL_KEY", "0123456789abcdef0123456789abcde",
                "0123456789abcdef0123456789abcdef"}) {
            metaData.putString(KEY_NAME, key);
            FirSdk.init(context);
            // The key is passed as the assertion message, so a failure names the value init
            // wrongly accepted.
            assertSame(key, before, Thread.getDefaultUncaughtExceptionHandler());
        }
        // Gives any request that init might have started time to reach the server before checking
        // that none did.
        settle();
        assertEquals(0, server.requests.size());
        // One "init sdk error" line per rejected key: four keys give four lines.
        assertEquals(4, ShadowLog.getLogsForTag("FIR_SDK").stream()
                .filter(log -> log.msg.equals("init sdk error")).count());
    }

    @Test
    public void registrationIsPostedUntilTheServiceAcceptsIt() throws Exception {
        // Build.IS_DEBUGGABLE is a static final field, so it is set by reflection. The payload
        // must then report is_debuggable as true.
        ReflectionHelpers.setStaticField(Build.class, "IS_DEBUGGABLE", true);
        FirSdk.sendRequest(context);
        await(() -> server.requests.size() == 1);
        assertEquals("/init", server.requests.get(0)[0]);
        JSONObject payload = new JSONObject(server.requests.get(0)[1]);
        assertEquals(context.getPackageName(), payload.getJSONObject("app").getString("app_id"));
        JSONObject device = payload.getJSONObject("device");
        assertEquals(context.getPackageName() + ".MainActivity", device.getString("class_name"));
        assertTrue(device.getBoolean("is_debuggable"));
        assertEquals(SignatureUtil.computeSignature(payload.getString("ts"), "a test key"), payload.getString("sign"));

        // The test expects an accepted registration to set the "bughd" flag in the FIR_SDK
        // preferences. After that, a second sendRequest must leave the request count at 1.
        await(() -> context.getSharedPreferences("FIR_SDK", 0).getBoolean("bughd", false));
        FirSdk.sendRequest(context);
        settle();
        assertEquals(1, server.requests.size());
    }

    @Test
    public void crashIsSavedAsAReportAndPassedOn() throws Exception {
        new CrashHandler(context);
        RuntimeException boom = new RuntimeException("boom");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        // The JVM runs the uncaught handler on the dying thread before it ends, so after join the
        // report file already exists.
        thread.join();

        File[] files = crashLog().listFiles();
        assertEquals(1, files.length);
        JSONObject report = new JSONObject(Files.readString(files[0].toPath()));
        assertEquals(files[0].getName(), report.getString("request_id"));
        JSONObject crash = report.getJSONObject("crash");
        assertEquals(boom.toString(), crash.getString("title"));
        String stack = crash.getString("stack");
        // The lambda that throws is compiled into FirSdkTest, so the first frame line names this
        // class.
        assertTrue(stack, stack.startsWith(boom.toString() + "\n\tat " + FirSdkTest.class.getName()));
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Expected md5 input is the stack text followed by versionCode and then versionName,
        // joined with no separator.
        assertEquals(Md5Utils.md5(stack + info.versionCode + info.versionName), crash.getString("md5"));
        assertEquals(List.of(boom), passedOn);
    }

    @Test
    public void savedReportsAreUploadedAndDeletedOnlyWhenTheServiceHasThem() throws Exception {
        // Calls the handler directly on this thread, so only a report file is written, without a
        // real crash.
        new CrashHandler(context).uncaughtException(Thread.currentThread(), new IllegalStateException("saved"));
        File file = crashLog().listFiles()[0];
        String report = Files.readString(file.toPath());

        // A new CrashHandler is expected to upload the saved report and delete the file once the
        // server answers.
        new CrashHandler(context);
        await(() -> !file.exists());
        assertEquals("/crash", server.requests.get(0)[0]);
        assertEquals(file.getName(), new JSONObject(server.requests.get(0)[1]).getString("request_id"));

        // the service already holds it: a repeat
        Files.writeString(file.toPath(), report);
        new CrashHandler(context);
        await(() -> !file.exists());

        // the service refuses it
        Files.writeString(file.toPath(), new JSONObject(report).put("sign", "zzzz").toString());
        new CrashHandler(context);
        await(() -> server.requests.size() == 3);
        // The third request has arrived, but its reply is handled only when the looper runs, so
        // this waits before checking that the file is still there.
        settle();
        assertTrue(file.exists());

        // With the default network marked inactive, the test expects no fourth request and the
        // file to stay.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        new CrashHandler(context);
        settle();
        assertEquals(3, server.requests.size());
        assertTrue(file.exists());
    }

    @Test
    public void debugLinesAreLoggedOnlyInDebugMode() {
        FirSdk.setDebug(true);
        OsInfo.collectDeviceInfo(context);
        assertTrue(debugLines() > 0);
        ShadowLog.clear();
        FirSdk.setDebug(false);
        OsInfo.collectDeviceInfo(context);
        assertEquals(0, debugLines());
    }

    @Test
    public void orientationFollowsTheDisplayRotation() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // The "portrait" key holds the orientation word: ROTATION_0 gives "portrait" and
        // ROTATION_90 gives "landscape".
        assertEquals("portrait", OsInfo.collectDeviceInfo(context).getString("portrait"));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals("landscape", OsInfo.collectDeviceInfo(context).getString("portrait"));
    }

    private long debugLines() {
        // Counts only DEBUG-level lines under the FIR_SDK tag, so lines at other levels don't
        // count.
        return ShadowLog.getLogsForTag("FIR_SDK").stream().filter(log -> log.type == Log.DEBUG).count();
    }

    private File crashLog() {
        return new File(context.getFilesDir(), "crashLog");
    }

    /** Runs the main looper, where loopj answers, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of about 10 ms, roughly 10 seconds, stopping early once done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Reached on timeout as well, so a condition that never holds fails the test instead of
        // passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for half a second, for replies that should change nothing. */
    private static void settle() {
        // 50 rounds of about 10 ms, roughly half a second, with no exit condition.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // settle declares no checked exceptions, so an interrupt is turned into a test
                // failure.
                throw new AssertionError(e);
            }
        }
    }
}
