/*
 * Gives the Robolectric tests a common runner, shadow and setup, plus helpers that save a device,
 * start the app connected, and read views of both the activity and the windows added through
 * WindowManager. waitFor is how the tests bridge the main looper's simulated clock and the real
 * worker threads that the connections and HttpHelper start.
 */
package cn.hs.ble_rc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.hs.ble_rc3.R;

/** Starts each test from a fresh app: the app's statics outlive one test in Robolectric's sandbox. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlBox.Gatt.class)
public abstract class AppTestBase {
    static final int GREEN = Color.rgb(0, 200, 0);

    @Before
    public void freshApp() {
        // Any static state the app adds must be reset here too, or one test's connection leaks
        // into the next.
        MainActivity.bleHelper = null;
        MainActivity.classicHelper = null;
        MainActivity.connectionState = 0;
        MainActivity.isFloatingShown = false;
        BleService.powerState = BleService.lineState = BleService.fanState = BleService.lightState = 0;
        BleService.lastPowerState = BleService.lastLineState = BleService.lastFanState = BleService.lastLightState = 0;
        BleService.luminance = BleService.lastLuminance = 0;
        BleService.modelCode = 0;
    }

    /** Lets the main looper and its clock run, with the app's worker threads, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round moves the simulated clock 100 ms and sleeps 10 ms of real time, so the limit
        // is 300 simulated seconds; a 1 s timer fires about every 10 rounds.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Fails the test when the limit is hit first.
        assertTrue(done.getAsBoolean());
    }

    /** Saves a device as DeviceListActivity does, so that the app reconnects to it on start. */
    static void saveDevice(String mac, String type) {
        // Same preference file that DeviceListActivity.getSavedUuids reads; commit writes before
        // the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("perference", Context.MODE_PRIVATE).edit()
                .putString("ble_dev_name", "ControlBox").putString("ble_dev_mac", mac)
                .putString("ble_dev_type", type).commit();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity startConnected(String type) throws InterruptedException {
        saveDevice(Phone.BOX_MAC, type);
        final MainActivity activity = Phone.startApp();
        waitFor(() -> text(activity, R.id.connect_status).equals(activity.getString(R.string.connectOK)));
        return activity;
    }

    /** The view with that id in a window on screen (the floating window's, for its ids). */
    static View overlay(int id) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The first window holding the id wins; with none, null is returned and isGreen throws.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    static boolean isGreen(int id) {
        // Assumes the indicator's background is a ColorDrawable.
        return ((ColorDrawable) overlay(id).getBackground()).getColor() == GREEN;
    }
}
