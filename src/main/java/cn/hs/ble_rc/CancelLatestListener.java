/*
 * Holds the update-check callback for the dialog button shown when no update exists; pressing it
 * does nothing.
 */
package cn.hs.ble_rc;

import android.content.DialogInterface;

class CancelLatestListener implements DialogInterface.OnClickListener {
    final UpdateCheckCallback callback;

    CancelLatestListener(UpdateCheckCallback callback){
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //cancel
    }

}
