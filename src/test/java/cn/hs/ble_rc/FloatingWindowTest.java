/*
 * Robolectric tests of the floating control window that MainActivity opens as an overlay. They
 * cover the overlay-permission round trip, minimising, restoring and closing the window,
 * ControlBox state driven over BLE by its buttons with colours updated from the answers, and the
 * toast shown when no link exists. Each test starts the app through Phone.startApp or
 * AppTestBase's startConnected, then reaches window views through overlay(). The assertions show
 * that overlay() returns null once the window is closed.
 */
package cn.hs.ble_rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import cn.hs.ble_rc3.R;

public class FloatingWindowTest extends AppTestBase {
    @Test
    public void withoutPermissionTheButtonAsksForItAndOpensOnceGranted() {
        MainActivity activity = Phone.startApp();
        // Phone.startApp allows overlays, so the permission is withdrawn after start to reach the
        // branch that asks for it.
        ShadowSettings.setCanDrawOverlays(false);
        // Taking this request out of the queue leaves the overlay-permission request as the next
        // one read below.
        shadowOf(activity).getNextStartedActivityForResult(); // the location permission request
        activity.findViewById(R.id.btn_open_floating).performClick();
        assertEquals(activity.getString(R.string.toast_not_float_permission), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(111, request.requestCode);
        assertNull(overlay(R.id.ll_floating));

        // The permission is granted before the result is delivered, so the result handling finds
        // it and opens the window.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertNotNull(overlay(R.id.ll_floating));
        overlay(R.id.v_close).performClick();
        assertNull(overlay(R.id.ll_floating));
    }

    @Test
    public void theWindowMinimisesRestoresAndCloses() {
        MainActivity activity = Phone.startApp();
        View button = activity.findViewById(R.id.btn_open_floating);
        button.performClick();
        assertNotNull(overlay(R.id.ll_floating));
        // While the window is open the main screen's button stays disabled, so a second window
        // cannot be opened; closing enables it again.
        assertFalse(button.isEnabled());

        overlay(R.id.v_min).performClick();
        assertEquals(View.GONE, overlay(R.id.ll_floating).getVisibility());
        assertEquals(View.VISIBLE, overlay(R.id.iv_floating_min).getVisibility());
        overlay(R.id.iv_floating_min).performClick();
        assertEquals(View.VISIBLE, overlay(R.id.ll_floating).getVisibility());
        assertEquals(View.GONE, overlay(R.id.iv_floating_min).getVisibility());

        overlay(R.id.v_close).performClick();
        // Idling the main looper runs anything the close posted before the button's state is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(overlay(R.id.ll_floating));
        assertTrue(button.isEnabled());
    }

    @Test
    public void theControlsDriveTheBox() throws Exception {
        // Model 5, hardware 2, software 1; ble() pairs it as a BLE peripheral that offers the
        // app's service.
        ControlBox box = new ControlBox(5, 2, 1);
        box.ble(Phone.BOX_MAC, true);
        MainActivity activity = startConnected("[BLE]");
        activity.findViewById(R.id.btn_open_floating).performClick();

        overlay(R.id.tv_power).performClick();
        // waitFor polls because the box answers on its own thread; powering on must set the box's
        // power and then turn both the power and fan labels green.
        waitFor(() -> box.power == 1 && isGreen(R.id.tv_power) && isGreen(R.id.tv_fan));
        overlay(R.id.tv_light).performClick();
        waitFor(() -> box.light == 1 && isGreen(R.id.tv_light));
        overlay(R.id.tv_luminance_up).performClick();
        overlay(R.id.tv_luminance_up).performClick();
        // Each up tap moves the box's luminance by 5 and the seek bar by 1: two taps give 10 and
        // progress 2, then one down tap gives 5 and 1.
        waitFor(() -> box.luminance == 10 && ((SeekBar) overlay(R.id.control_luminance_SeekBar)).getProgress() == 2);
        overlay(R.id.tv_luminance_down).performClick();
        waitFor(() -> box.luminance == 5 && ((SeekBar) overlay(R.id.control_luminance_SeekBar)).getProgress() == 1);
    }

    @Test
    public void notConnectedATapAsksToConnectFirst() {
        MainActivity activity = Phone.startApp();
        activity.findViewById(R.id.btn_open_floating).performClick();
        // The window opens without a link, but a control tap only shows the connect-first toast.
        overlay(R.id.tv_power).performClick();
        assertEquals(activity.getString(R.string.toast_please_connect_first), ShadowToast.getTextOfLatestToast());
    }
}
