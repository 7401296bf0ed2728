/*
 * startApp prepares the shadowed phone in a fixed order: permissions, the adapter and overlay
 * flags, then BleService's binder, registered before MainActivity is built so that its bindService
 * finds it. The main looper is then idled so that start-up posts have run. start() follows the
 * same path after pairing the box and starting the server.
 */
package cn.hs.ble_rc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stands in for the phone, the app's host here: it grants the install-time permissions, switches
 * Bluetooth on, allows overlays, creates BleService and hands its binder to bindService, and
 * starts MainActivity through Robolectric. start() also pairs a ControlBox, starts the
 * UpdateServer with a firmware and an app update, and prints the texts of the main screen. Run it
 * with `mvn -q test -Dtest=Phone`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlBox.Gatt.class)
public class Phone {
    public static final String BOX_MAC = "00:11:22:33:44:55";

    /** The phone's side of starting the app; returns the main screen, settled. */
    public static MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowSettings.setCanDrawOverlays(true);
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        UpdateServer updateServer = UpdateServer.start();
        updateServer.add(new int[]{5}, new int[]{2}, 2, "2.0", "Quieter fan", "box-2.bin", new byte[1000]);
        updateServer.add(new int[]{256}, new int[]{1}, 2, "1.1", "Fixes", "app-1.1.apk", new byte[2000]);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(new ControlBox(5, 2, 1).ble(BOX_MAC, true)));
        MainActivity activity = startApp();
        printTexts(activity.getWindow().getDecorView());
    }
}
