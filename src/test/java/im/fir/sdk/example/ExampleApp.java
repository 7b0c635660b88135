package im.fir.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import im.fir.sdk.FirSdk;
import im.fir.sdk.crash.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's part, run under Robolectric: its key in the manifest's meta-data, debug logging and
 * FirSdk.init at start-up. Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // As <meta-data android:name="BUG_HD_SDK_GENERAL_KEY" android:value="YOUR_GENERAL_KEY"/>
        // would: the key that the service issues goes in its place.
        Bundle metaData = new Bundle();
        metaData.putString("BUG_HD_SDK_GENERAL_KEY", "YOUR_GENERAL_KEY");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        FirSdk.setDebug(true);
        FirSdk.init(app);
        System.out.println("crash handler installed: "
                + (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler));
    }
}
