/*
 * Starts a download when the user confirms the update-found dialog. It reads the update type and
 * the activity from the callback it was built with.
 */
package cn.hs.ble_rc;

import android.content.DialogInterface;

class ConfirmUpdateListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback callback;

    ConfirmUpdateListener(UpdateCheckCallback callback){
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Type 1 (device firmware) stops the heartbeat and closes the floating window before
        // downloading. Type 2 (app) downloads at once. Any other type does nothing.
        switch (callback.updateType){
            case 1:
                callback.activity.bleService.stopHeartbeat();
                callback.activity.bleService.closeFloating();
                callback.activity.downloadUpdate(callback.updateType);
                break;
            case 2:
                callback.activity.downloadUpdate(callback.updateType);
                break;
            default:
        }
    }

}
