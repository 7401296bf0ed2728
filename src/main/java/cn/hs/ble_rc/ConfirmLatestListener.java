/*
 * Holds the update-check callback for the confirm button of the no-update dialog; pressing it does
 * nothing.
 */
package cn.hs.ble_rc;

import android.content.DialogInterface;

class ConfirmLatestListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback callback;

    ConfirmLatestListener(UpdateCheckCallback callback){
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Do nothing
    }

}
