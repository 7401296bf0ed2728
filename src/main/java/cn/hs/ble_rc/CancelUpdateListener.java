/*
 * Holds the update-check callback for the cancel button of the update-found dialog; pressing it
 * does nothing.
 */
package cn.hs.ble_rc;

import android.content.DialogInterface;

class CancelUpdateListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback callback;

    CancelUpdateListener(UpdateCheckCallback callback){
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //cancel
    }

}
