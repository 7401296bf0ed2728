/*
 * Drives one Bluetooth remote-control device, BLE or classic, from a single screen. It reconnects
 * to the device saved in preferences and turns connection-state and data messages from the
 * connection helpers into UI updates and shared BleService state. It also runs update checks. A
 * firmware image is downloaded into memory on one worker thread, checked by MD5, then sent in
 * CRC-protected frames on a second worker thread, which polls the ackReceived flag that the
 * main-thread handler sets. App updates are saved to the files directory and passed to the package
 * installer.
 */
package cn.hs.ble_rc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import cn.hs.ble_rc.net.http.DownloadTask;
import cn.hs.ble_rc.net.http.HttpHelper;
import cn.hs.ble_rc3.R;

public class MainActivity extends Activity {
    /**
     * Checked before binding the service; binding happens only when every permission in this list
     * is already granted.
     */
    private static final String [] blePermissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };
    public static BleConnection bleHelper;
    public static ClassicConnection classicHelper = null;
    /**
     * Read by the connect button to choose reconnect, cancel, or disconnect; only the handler's
     * state messages change it.
     */
    public static int connectionState = 0; //Disconnect: 0; Connecting: 1; Connectted: 2

    // General
    private String remoteName = null;
    private BluetoothAdapter bluetoothAdapter = null;

    // Debug
    String logTag  = "MainActivity";

    String deviceName;
    String deviceMac;
    String deviceType;
    String serviceUuidStr;
    String writeUuidStr;
    String notifyUuidStr;
    String macInfo;
    String downloadFilePath;

    // Device
    BluetoothDevice bluetoothDevice;
    UUID serviceUuid;
    UUID notifyUuid;
    UUID writeCharUuid;
    /**
     * Chooses which helper sendFrame, connectDevice and the disconnect methods use, and whether
     * the RSSI timer runs once connected.
     */
    public static boolean isBleMode; // will set this flag in reConnect

    TextView infoView;
    TextView deviceNameView;
    TextView connectStatusView;
    Button connectButton;
    Button firmwareCheckButton;
    Button apkCheckButton;
    Button floatingButton;
    /**
     * Reads RSSI once per period while a BLE link is up; the handler starts and stops it on
     * connection-state messages.
     */
    PeriodicTimer checkTimer;
    PeriodicTimer reconnectTimer;

    private long lastBackPressTime;

    /**
     * Set in onCreate; the static getPref and setPref need it, so they must not run before the
     * activity is created.
     */
    static Context appContext;

    /**
     * Runs on the main thread and is the only place that reacts to the helpers: msg.what picks the
     * event, and for state changes arg1 carries the helper state.
     */
    private final Handler uiHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connection state changed
                    Log.i(logTag, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // Helper state 3 is connected and 2 is connecting; states 0 and 1 both count
                    // as disconnected.
                    switch (msg.arg1) {
                        case 3: // connected
                            connectButton.setText(getString(R.string.discon));
                            connectStatusView.setText(getString(R.string.connectOK));
                            connectionState = 2;

                            // RSSI polling only runs in BLE mode; the classic path never starts
                            // the timer.
                            if(isBleMode){
                                checkTimer.start();
                            }
                            // bleService is the bound binder, and this line has no null check,
                            // unlike the disconnect branch below. A connect that arrives before
                            // onServiceConnected would throw here.
                            bleService.startStatusPolling();

                            break;

                        case 2: // connecting
                            connectionState = 1;
                            connectStatusView.setText(getString(R.string.connecting));
                            connectButton.setText(getString(R.string.cancel_con));

                            break;

                        case 0:
                            // fall through
                        case 1:
                            connectStatusView.setText(getString(R.string.disconnect));
                            connectButton.setText(getString(R.string.reconnect));
                            connectionState = 0;
                            // The timer is created in onCreate before any connection is made, so
                            // stopping it here never meets a null.
                            checkTimer.stop();

                            // Clearing the RSSI suffix that case 100 appended to the MAC line.
                            infoView.setText(macInfo);
                            // The binder may not be bound yet, so the service cleanup is guarded;
                            // stopping polling and the heartbeat keeps the service from writing to
                            // a dead link.
                            if(bleService != null){
                                bleService.stopStatusPolling();
                                bleService.stopHeartbeat();
                                bleService.resetState();
                            }

                            break;

                        default:
                            break;
                    }
                    break;

                case 2: // data read from the device
                    byte[] readBuf = (byte[]) msg.obj;
                    // Frames shorter than the 13-byte header are dropped; every field read below
                    // assumes at least that many bytes.
                    if(readBuf.length<13){
                        break;
                    }

                    // Bytes 11 and 12 carry the header CRC in little-endian order. The frame is
                    // kept only if it matches CrcUtil.crc16 over the header from offset 2, with 9
                    // as the length argument.
                    int crc = (0xff &(readBuf[11])) | (0xff00 &(readBuf[12] << 8));

                    if(crc != CrcUtil.crc16(readBuf, 2, 9)){
                        break;
                    }
                    // Bytes 2 and 3 hold the payload length, low byte first. That length includes
                    // the trailing 2-byte CRC, so the full frame is 13 + length; a length of 6
                    // gives a 19-byte frame.
                    frameDataLength = 0xff &(readBuf[2]);
                    frameDataLength = (0xff00 &(readBuf[3] << 8))|frameDataLength;
                    frameLength = (short) (frameDataLength + 13);

                    // A read that holds more or less than exactly one frame is dropped rather than
                    // split or joined.
                    if(readBuf.length != frameLength){
                        break;
                    }else{
                        // The last two bytes are the payload CRC, computed from offset 13 over
                        // length-2 bytes. With length 6, bytes 13..16 are checked against bytes 17
                        // and 18.
                        int frameCrc = (0xff &(readBuf[frameLength - 2]))|(0xff00 &(readBuf[frameLength - 1] << 8));
                        if(frameCrc != CrcUtil.crc16(readBuf, 13, frameDataLength-2)){
                            break;
                        }else{
                            // received data is correct
                            if(readBuf[8] == 0x0A) {
                                // Byte 8 is the command group and byte 9 the command. Status reply
                                // 0x01 refreshes every shared state at once, reading fixed payload
                                // offsets up to byte 46.
                                if (readBuf[9] == 0x01) {
                                    BleService.powerState = readBuf[13];
                                    BleService.lineState = readBuf[15];
                                    BleService.lightState = readBuf[17];

                                    BleService.luminance = readBuf[46];

                                    bleService.refreshAll();
                                }

                                if(readBuf[9] == 0x03){
                                    BleService.modelCode = readBuf[13];
                                    BleService.hardwareVersionCode = readBuf[14];
                                    // The software version is a 32-bit value sent low byte first
                                    // in bytes 15..18. Bytes 0x04,0x03,0x02,0x01 give 0x01020304.
                                    BleService.softwareVersionCode = 0xff&(readBuf[15]) | (0xff&(readBuf[16])) << 8 | (0xff&(readBuf[17])) << 16 |(0xff&(readBuf[18])) << 24;
                                }

                                // Set replies and notifications carry the single changed value at
                                // byte 13, so only the matching view is refreshed.
                                if(readBuf[9] == 0x0A || readBuf[9] == 0x0F){  // 0x0A: set, 0x0F: notify
                                    BleService.powerState = readBuf[13];
                                    bleService.updatePower();
                                }
                                if(readBuf[9] == 0x14|| readBuf[9] == 0x19){   // 0x14: set, 0x19: notify
                                    BleService.lineState = readBuf[13];
                                    bleService.updateLine();
                                }
                            }
                            // Group 0x1E carries the light state and luminance at bytes 13 and 14.
                            if(readBuf[8] == 0x1E){
                                BleService.lightState = readBuf[13];
                                BleService.luminance = readBuf[14];
                                bleService.updateLuminance();
                            }

                            // Group 0x14 is the acknowledgement the upload thread polls. Status
                            // byte 10 equal to 0x01 means accepted; any other value is kept as
                            // deviceErrorCode so the upload thread can choose its failure message.
                            if(readBuf[8] == 0x14) {
                                if (readBuf[10] == 0x01) {
                                    ackReceived = true;
                                }else{
                                    ackReceived = false;
                                    deviceErrorCode = readBuf[10];
                                }
                            }
                            break;
                        }
                    }

                // arg1 is the number of bytes the helper reports as written; both counters grow by
                // it, and the shown code never reads them.
                case 3: // data written to the device
                    sentBytes += msg.arg1;
                    ackedBytes += msg.arg1;
                    break;

                case 4: // remote device name
                    remoteName = msg.getData().getString("device_name");
                    break;

                case 5: // toast request
                    String toast = msg.getData().getString("toast");
                    showToast(toast);
                    break;

                // arg1 0 reports a missing service and 1 a failed notify enable; both are also
                // shown in the status line.
                case 101: // BLE service or notify error
                    switch (msg.arg1){
                        case 0:
                            showToast("Service Error");
                            connectStatusView.setText("Service Error");
                            break;
                        case 1:
                            showToast("Enable Notify Fail!");
                            connectStatusView.setText("EN NotifyFail!");
                            break;
                        default:
                            break;
                    }
                    break;

                // arg1 is the RSSI value read by the check timer.
                case 100: // RSSI changed
                    infoView.setText(macInfo + "   " + getString(R.string.rssi) + ": " + msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };


    // Scan for BLE devices
    public void onclick(View view){
        // Request code 3 makes onActivityResult reconnect to the device that the list activity
        // saved.
        if(view.getId() == R.id.scan_ble_device) {
            Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
            startActivityForResult(serverIntent, 3);
        }
    }

    public void visitLink(View view) {
        Uri uri = Uri.parse("https://www.vendor.example");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Returns false without writing when the active helper is not in state 3 (connected). A
     * classic write is reported as success because the helper's write returns nothing.
     */
    private boolean sendFrame(byte[] frame){
        if(isBleMode){
            if(bleHelper.getState() != 3){
                return false;
            }
        }else{
            if(classicHelper.getState() != 3){
                return false;
            }
        }
        // Only the BLE helper reports whether the write succeeded; the upload loop treats false as
        // a send error.
        if(isBleMode){
            return bleHelper.write(frame);
        }else{
            classicHelper.write(frame);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes are 3 for the device list, 2 for the Bluetooth-enable prompt, 500 for
        // install-source settings and 111 for overlay permission.
        switch (requestCode) {
            case 3: // device picked from the list
                if(resultCode == RESULT_OK){
                    reconnectBle();
                }
                break;
            // Refusing to enable Bluetooth ends the activity; once it is enabled, the classic
            // helper is created if it does not exist yet.
            case 2: // Bluetooth enable request
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, getString(R.string.toast_ble_not_open), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.toast_ble_opened), Toast.LENGTH_SHORT).show();
                    if (classicHelper == null) {
                        initClassicConnection();
                    }
                }
                break;
            // Returning from install-source settings retries the install; installApk checks the
            // permission again and sends the user back if it is still missing.
            case 500: // install permission
                if(resultCode == RESULT_OK){
                    installApk();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.update_no_install_permission), Toast.LENGTH_LONG).show();
                }
        }
        // The overlay result is checked with canDrawOverlays rather than the result code, since
        // that settings screen does not report the user's choice through the result code.
        switch (requestCode){
            case 111: // overlay permission
                if(!Settings.canDrawOverlays(this)){
                    Toast.makeText(this, getString(R.string.toast_floating_permission_authorization_fail), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, getString(R.string.toast_floating_permission_authorization_success), Toast.LENGTH_SHORT).show();
                    openFloatingWindow();
                }
                break;
        }
    }

    /**
     * Binds BleService only when every permission in blePermissions is granted. Otherwise it asks
     * for the missing ones on Android M and later, and bleService stays null.
     */
    private void bindBleService(){
        List<String> permissionsNeeded = new ArrayList<String>();
        for(String p: blePermissions){
            if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED){
                permissionsNeeded.add(p);
            }
        }

        if(permissionsNeeded.isEmpty()){
            // Bind BleService with Activity
            Intent intent = new Intent(this, BleService.class);
            bleConnection = new BleServiceConnection();
            this.bindService(intent, bleConnection, Context.BIND_AUTO_CREATE);
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        12345);
            }
        }
    }

    /**
     * Asks for fine location first; coarse location is requested only when fine is already granted
     * but coarse is not, so at most one prompt appears per call.
     */
    private void requestLocationPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    2);
        }
    }

    /**
     * Gets the default Bluetooth adapter; closes the activity when the device has none.
     */
    private void checkBleSupport (){
        // Everything after this in onCreate uses the adapter, which is why onCreate returns early
        // when it is null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.toast_not_support_ble));
            builder.create().show();

            finish();
        }
    }

    /**
     * The non-cancelable "checking" dialog; UpdateCheckCallback dismisses it when the reply or an
     * error arrives.
     */
    AlertDialog checkingDialog;
    /**
     * Builds the version parameters for the update server and sends them, with a callback that
     * owns the reply. Type 1 reports the device's model, hardware and software codes taken from
     * the 0x03 reply; type 2 reports the app.
     */
    private void checkForUpdate(final int updateType){
        updateDialogBuilder = new AlertDialog.Builder(this);
        updateDialogBuilder.setTitle(getString(R.string.update_title));
        updateDialogBuilder.setMessage(getString(R.string.update_checking_update));
        updateDialogBuilder.setCancelable(false);
        checkingDialog = updateDialogBuilder.show();

        HashMap<String, String> map = new HashMap<>();
        switch (updateType){
            case 1:
                map.put("model_code", String.valueOf(BleService.modelCode));
                map.put("hardware_version_code", String.valueOf(BleService.hardwareVersionCode));
                map.put("software_version_code", String.valueOf(BleService.softwareVersionCode));
                break;
                case 2:
                    try {
                        // If the version lookup throws, appVersionCode keeps its previous value,
                        // which is 0 on a first call.
                        appVersionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // The app is reported as model 256 with hardware version 1;
                    // UpdateCheckCallback uses the same pair for its client-side match.
                    map.put("model_code", String.valueOf(256));
                    map.put("hardware_version_code", String.valueOf(1));
                    map.put("software_version_code", String.valueOf(appVersionCode));
                    break;
                default:
        }

        // isChecking blocks a second request while one is in flight;
        // UpdateCheckCallback.onFinished clears it.
        if(isChecking == true){
            return;
        }
        isChecking = true;

        // The reply goes to UpdateCheckCallback, which fills firmwareMd5, firmwareFileName and
        // firmwareUrl before any download can start.
        HttpHelper.getInstance().request("http://cdn1.vendor.example/update/getUpdateInfo",
                map,
                new UpdateCheckCallback(this, updateType));

    }

    private AlertDialog.Builder updateDialogBuilder;
    int appVersionCode;
    String newVersionName;
    String firmwareFileName;
    String firmwareUrl;
     boolean isChecking;

    /**
     * Starts the download chosen by updateType and then shows the shared progress dialog. Type 1
     * reads the firmware into memory on a worker thread; type 2 saves the app package into the
     * private files directory through HttpHelper.
     */
    final void downloadUpdate(final int updateType){
        switch (updateType){
            case 1:
                // firmwareDownloadTask reads firmwareUrl and, on a complete download, goes on to
                // the upload itself.
                new Thread(firmwareDownloadTask).start();

                break;
            case 2:
                String downloadFolder = getApplicationContext().getFilesDir().getPath();
                File fileDir = new File(downloadFolder);
                File saveFile = new File(fileDir, firmwareFileName);
                // The server-supplied file name must resolve inside the files directory. A name
                // such as "../x.apk" fails this check and the download is not started.
                if(!isInsideFolder(fileDir, saveFile)){
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_download_update_file_err), Toast.LENGTH_LONG).show();
                    return;
                }
                downloadFilePath = saveFile.getPath();
                // HttpHelper reports progress and the result through this callback, and the
                // returned task is kept so the dialog's cancel button can stop it.
                downloadTask = HttpHelper.getInstance().download(firmwareUrl, downloadFilePath, new HttpHelper.DownloadCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_download_update_file_err), Toast.LENGTH_LONG).show();
                        downloadDialog.dismiss();
                        // The heartbeat is restarted here because a failed download leaves the
                        // device link idle.
                        bleService.startHeartbeat();
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onProgress(long total, long current, boolean isDownloading) {
                        // Scales the byte count to 0..100 for the dialog. 512 of 2048 bytes gives
                        // 25.
                        downloadPercent = (int)((float)current / total * 100.0f);
                        downloadDialog.setProgress(downloadPercent);
                    }

                    @Override
                    public void onSuccess(File file) {
                        downloadDialog.dismiss();
                        installApk();
                    }
                });

                break;
            default:
        }

        // One progress dialog serves both update types; its cancel button branches on updateType.
        downloadDialog = new ProgressDialog(MainActivity.this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        downloadDialog.setTitle(getString(R.string.update_downloading_firmware));
        downloadDialog.setMessage("\n\n"+getString(R.string.update_do_not_power_off_device) + "\n" + getString(R.string.update_current_progress));
        downloadDialog.setIcon(R.drawable.ic_launcher);

        downloadDialog.setMax(100);
        downloadDialog.incrementProgressBy(0);
        downloadDialog.setIndeterminate(false);

        // Firmware downloads are cancelled by a flag the read loop checks after each block; app
        // downloads are cancelled through their DownloadTask.
        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (updateType){
                    case 1:
                        cancelDownload = true;
                        break;
                    case 2:
                        downloadTask.cancel();
                        break;
                    default:
                }

                downloadDialog.dismiss();
            }
        });
        downloadDialog.setCancelable(true);
        downloadDialog.show();
    }

    private DownloadTask downloadTask;

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. The separator is
     * appended so that folder "/data/files" does not accept "/data/files2/a". Any I/O error counts
     * as outside.
     */
    private static boolean isInsideFolder(File folder, File file){
        try{
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }catch (IOException e){
            return false;
        }
    }

    /**
     * When Bluetooth is off, this asks the user to turn it on, and onActivityResult code 2
     * finishes the setup. When it is on, the classic helper is created here, once.
     */
    private void ensureBluetoothOn(){
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        } else {
            if (classicHelper == null) {
                initClassicConnection();
            }
        }
    }

    /**
     * Classic connection events go to the same uiHandler as BLE events, so the handler cannot tell
     * which transport sent them.
     */
    private void initClassicConnection(){
        Log.d(logTag, "setupConnect()");
        classicHelper = new ClassicConnection(this, uiHandler);
    }

    /**
     * Disables the floating-window button while the window is shown; CloseFloatingReceiver enables
     * it again when the window closes.
     */
    private void lockFloatingButton(){
        floatingButton.setEnabled(false);
        floatingButton.setBackground(getResources().getDrawable(R.drawable.butunsel));

        bleService.showFloating();
    }

    // get BLE device information from local preference
    public static String getPref(String key){
        // Returns "" for a missing key, which reconnectBle treats as no saved device.
        return appContext.getSharedPreferences("perference", Context.MODE_PRIVATE).getString(key, "");
    }

    public static String setPref(String key, String value){
        SharedPreferences.Editor editor = appContext.getSharedPreferences("perference", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously, so a getPref called right after this returns the new value.
        editor.commit();
        return value;
    }

    /**
     * Tears the link down whatever its state, which is how the connect button cancels a connection
     * still in progress.
     */
    void disconnectBle() {
        if(bluetoothDevice == null){
            return;
        }
        if(isBleMode){
            if(bleHelper == null){
                return;
            }

            bleHelper.disconnect();
        }else{
            if(classicHelper == null){
                return;
            }
            classicHelper.stop();
        }
    }


    /**
     * Disconnects only in state 3 (connected); in any other state it does nothing, unlike
     * disconnectBle.
     */
    void disconnectIfConnected(){
        if(bluetoothDevice == null){
            return;
        }
        if(isBleMode) {
            if(bleHelper == null){
                return;
            }
            if (bleHelper.getState() == 3) {
                bleHelper.disconnect();
            }
        } else {
            if (classicHelper == null) {
                return;
            }
            if (classicHelper.getState() == 3){
                classicHelper.stop();
            }
        }
    }

    /**
     * Restores the saved device and transport, builds a new BLE helper and then connects through a
     * one-shot timer. Called from onCreate, from the device list result and from the connect
     * button when disconnected.
     */
    private void reconnectBle(){
        Log.d(logTag, "reConnectBle()");

        // Get device from history
        deviceName = getPref("ble_dev_name");
        deviceMac  = getPref("ble_dev_mac");
        deviceType = getPref("ble_dev_type");

        // With no saved MAC, bluetoothDevice keeps its earlier value, which is null on first
        // launch, and nothing below runs.
        if (deviceMac != null && !deviceMac.equals("")) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceMac);
            Log.d(logTag, "mdevice!=null");
        }

        if(bluetoothDevice != null){
            deviceNameView.setText(deviceName);
            macInfo = "MAC: " + deviceMac;

            // Set BLE or Classic flag
            if(deviceType.equals("[BLE]") || deviceType == "[BLE]"){
                // BLE devices need the three UUIDs the device list saved, in the order service,
                // write, notify. A malformed saved string makes UUID.fromString throw.
                isBleMode = true;
                String[] strArray = DeviceListActivity.getSavedUuids(this);
                this.serviceUuidStr = strArray[0];
                this.writeUuidStr = strArray[1];
                this.notifyUuidStr = strArray[2];
                this.serviceUuid  = UUID.fromString(serviceUuidStr);
                this.notifyUuid    = UUID.fromString(notifyUuidStr);
                this.writeCharUuid = UUID.fromString(writeUuidStr);
            }else{
                isBleMode = false;
            }
            infoView.setText(macInfo);

            // A new helper is made on every call, so any helper from before is no longer
            // referenced here.
            bleHelper = new BleConnection(this, uiHandler);

            // The timer runs connectDevice once and then stops itself, so the connect is deferred
            // rather than run inside the current call.
            reconnectTimer = new PeriodicTimer(100, new Runnable(){
                @Override
                public void run(){
                    connectDevice();
                    reconnectTimer.stop();
                }
            });
            reconnectTimer.start();
        }

    }

    /**
     * In BLE mode it sets the UUIDs on the helper, disconnects and connects again. In classic mode
     * it stops a live connection and connects. Each branch returns quietly if its helper was never
     * created.
     */
    void connectDevice(){
        if(bluetoothDevice == null){
            return;
        }
        if(isBleMode) {
            if(bleHelper == null){
                return;
            }

            if (bleHelper.getState() == 3) {
                bleHelper.disconnect();
            }

            // The UUIDs must be set before connect so the helper knows which service and
            // characteristics to use.
            bleHelper.setUuids(serviceUuid, notifyUuid, writeCharUuid);
            bleHelper.disconnect();
            bleHelper.connect(bluetoothDevice, this);

        } else {
            if (classicHelper == null) {
                return;
            }

            if (classicHelper.getState() == 3){
                classicHelper.stop();
            }

            classicHelper.connect(bluetoothDevice);
        }
    }

    static final char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Converts one hex digit of either case to its value; any other character returns 0.
     */
    public static byte hexCharToByte(char ch){
        switch(ch){
            case '0' : return 0;
            case '1' : return 1;
            case '2' : return 2;
            case '3' : return 3;
            case '4' : return 4;
            case '5' : return 5;
            case '6' : return 6;
            case '7' : return 7;
            case '8' : return 8;
            case '9' : return 9;
            case 'A' : return 0xa;
            case 'B' : return 0xb;
            case 'C' : return 0xc;
            case 'D' : return 0xd;
            case 'E' : return 0xe;
            case 'F' : return 0xf;
            case 'a' : return 0xa;
            case 'b' : return 0xb;
            case 'c' : return 0xc;
            case 'd' : return 0xd;
            case 'e' : return 0xe;
            case 'f' : return 0xf;
            default: return 0;
        }
    }

    /**
     * Parses a hex string two digits per byte, high nibble first, so "0A1b" gives {0x0A, 0x1B}.
     * The array is sized from half the character count after spaces are removed. Characters that
     * are not hex digits are skipped but still count toward that size.
     */
    public byte[] hexStringToBytes(String hexString) {
        char[] chars = hexString.replaceAll(" ", "").toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        int byteCount = 0;
        int nibbleCount = 0;
        for (int i = 0; i < chars.length; i++) {
            int charInt = chars[i] & 0xff;
            // The three ranges are the ASCII codes of '0'-'9', 'A'-'F' and 'a'-'f'.
            if((charInt > 0x2f && charInt < 0x3a) || (charInt > 0x40 && charInt < 0x47) || (charInt > 0x60 && charInt < 0x67)) {
                if (nibbleCount == 0) {
                    // The first digit of a pair fills the high nibble; the second fills the low
                    // nibble and moves to the next byte.
                    bytes[byteCount] |= hexCharToByte(chars[i]) * 0x10;
                    nibbleCount = 1;
                } else {
                    bytes[byteCount] |= hexCharToByte(chars[i]);
                    byteCount++;
                    nibbleCount = 0;
                }
            } else if(charInt == 0x20 && nibbleCount != 0){
                byteCount++;
                nibbleCount = 0;
            }
        }
        return bytes;
    }

    // BLE-related variables
    class BleServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is kept as bleService; until this runs, every method that uses bleService
            // would throw on null.
            bleService = ((BleService.ControlBinder) service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }
    /**
     * Null until the service connects; the handler, the update dialogs and the upload thread all
     * call it.
     */
    BleService.ControlBinder bleService;
    private BleServiceConnection bleConnection;

    private int sentBytes = 0; // total bytes written
    private int sentPackets = 0;
    private int ackedBytes = 0;
    private int failedPackets  = 0;

    // Firmware-related variables
    private int firmwareSize;
    /**
     * Set by firmwareUploadTask from firmwareSize and packetSize: totalPackets counts frames, and
     * remainderSize is the size of the last, shorter chunk when hasRemainder is 1.
     */
    private int totalPackets;
    private int hasRemainder;
    private int remainderSize;
    private int chunkSize;
    private int firmwareOffset;

    /**
     * The downloaded image, filled by firmwareDownloadTask and read by firmwareUploadTask;
     * firmwareOffset tracks how far the upload has read.
     */
    private byte[] firmwareData;
    String firmwareMd5;
    private int frameLength;

    private Toast toast = null;
    private int frameDataLength = 0;

    /**
     * 37 bytes are the 13-byte header plus a 24-byte payload: 4-byte size, 2-byte packet count,
     * 16-byte MD5 and 2-byte CRC.
     */
    private byte []headerFrame = new byte[37]; // header frame len 37
    private byte []dataFrame = new byte[230]; // data frame len 230
    private int headerLength = 13;
    /**
     * The header-frame payload length written to byte 2: 11 bytes of size and count plus... 13 +
     * 11 = 24, which matches 4 + 2 + 16 + 2.
     */
    private int headerSize   = headerLength + 11;
    /**
     * 230 - 13 - 4 = 213 bytes of firmware per frame; the 4 bytes cover the packet index and the
     * CRC.
     */
    private int packetSize   = dataFrame.length - headerLength - 4;
    /**
     * Written by the main-thread handler and polled by the upload thread, so it is volatile to
     * make the handler's writes visible across threads.
     */
    private volatile boolean ackReceived;
    private int resendCount;
    private short packetIndex;
    /**
     * Set by the upload dialog's cancel button; the upload loop checks it only after each data
     * frame's wait.
     */
    private boolean userCancelled;
    /**
     * Holds the status byte of the last acknowledgement that was not accepted; the upload thread
     * maps certain values to specific messages.
     */
    private short deviceErrorCode;
    private long uploadStartTime = 0;

    private AlertDialog.Builder resultDialogBuilder;
    private AlertDialog.Builder md5DialogBuilder;
    private AlertDialog resultDialog;
    private ProgressDialog uploadDialog;
    private AlertDialog md5Dialog;

    public static boolean isFloatingShown;

    private int uploadPercent;
    /**
     * Runs on a worker thread. It checks the image's MD5, sends the header frame and waits for an
     * acknowledgement, then sends each data frame and waits for each acknowledgement. Dialogs are
     * changed only through uiHandler.post. The heartbeat is restarted on every exit path.
     */
    private Runnable firmwareUploadTask = new Runnable() {
        @Override
        public void run() {
            // The builders are kept across uploads and created on the worker thread; they are only
            // shown through uiHandler.post.
            if(resultDialogBuilder == null){
                resultDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                resultDialogBuilder.setTitle(getString(R.string.update_title));
                resultDialogBuilder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

            if(md5DialogBuilder == null){
                md5DialogBuilder = new AlertDialog.Builder(MainActivity.this);
                md5DialogBuilder.setTitle(getString(R.string.update_title));
            }

            // Compares the hex MD5 of the downloaded bytes with the string from the update server,
            // so the comparison depends on both using the same letter case.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(firmwareData);
            String md5 = Md5Util.getMd5(inputStream);
            if(!firmwareMd5.equals(md5)){
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.uploadDialog.dismiss();

                        resultDialogBuilder.setMessage(getString(R.string.update_md5_err));
                        resultDialog = resultDialogBuilder.show();
                    }
                });

                // Returns before anything is sent to the device, so the device never receives a
                // bad image.
                bleService.startHeartbeat();
                return;
            }

            // ready for sending out firmware
            chunkSize        = 0;
            // All per-upload state is reset, so a second upload starts from packet 1 and offset 0.
            firmwareOffset   = 0;
            ackReceived      = false;
            resendCount      = 0;
            userCancelled    = false;
            packetIndex      = 0;
            deviceErrorCode  = 0;

            // three cases:
            //    - firmwareSize == packetSize: 1 packet
            //    - firmwareSize > packetSize: total packets = (firmwareSize / packetSize),
            //                                 + 1 when remainderSize exist
            //    - firmwareSize < packetSize: 1 packet
            if(firmwareSize == packetSize){
                // An image of exactly 213 bytes is one full frame with no remainder.
                totalPackets = 1;
                hasRemainder = 0;
            }

            // Example: 1000 bytes gives 1000 / 213 = 4 full frames and 148 left over, so 5 frames,
            // the last carrying 148 bytes.
            if(firmwareSize > packetSize){
                totalPackets = (firmwareSize/packetSize);
                remainderSize = firmwareSize % packetSize;
                hasRemainder = remainderSize > 0 ? 1 : 0;
                totalPackets += hasRemainder;
            }

            // A small image is sent as a single remainder frame, so the last-frame rule below
            // sizes it correctly.
            if(firmwareSize < packetSize){
                totalPackets = 1;
                hasRemainder = 1;
                remainderSize = firmwareSize;
            }

            // prepare header frame
            headerFrame[0] = 0x17;
            // Bytes 0-1 mark the frame start, byte 2 is the payload length, and bytes 8-9 select
            // the set-firmware-update command; bytes 3-7 and 10 stay 0.
            headerFrame[1] = (byte)0xEA;
            headerFrame[2] = (byte)headerSize;
            headerFrame[8] = 0x14; // set
            headerFrame[9] = 0x0A; // firmware update
            // The header CRC must come after bytes 2..10 are final, because it covers them. It is
            // stored little-endian in bytes 11-12.
            int crc = CrcUtil.crc16(headerFrame, 2, 9);
            headerFrame[11] = (byte)crc;
            headerFrame[12] = (byte)(crc >> 8);
            // Image size, 4 bytes, low byte first; a 1000-byte image is sent as E8 03 00 00.
            headerFrame[13] = (byte)firmwareSize;  // file size
            headerFrame[14] = (byte)(firmwareSize >> 8);
            headerFrame[15] = (byte)(firmwareSize >> 16);
            headerFrame[16] = (byte)(firmwareSize >> 24);
            // The packet count is 2 bytes, so images needing more than 65535 frames would be
            // truncated here.
            headerFrame[17] = (byte)totalPackets;
            headerFrame[18] = (byte)(totalPackets >> 8);
            // The MD5 hex string becomes 16 raw bytes at offsets 19..34; a string shorter than 32
            // digits leaves too few bytes for this loop.
            byte[] md5Bytes = hexStringToBytes(firmwareMd5);
            for(int i=0; i < 16; i++){
                headerFrame[i + 19] = md5Bytes[i];
            }
            // The payload CRC covers bytes 13..34 (headerSize - 2 = 22 bytes) and goes in bytes
            // 35-36.
            crc = CrcUtil.crc16(headerFrame, 13, headerSize - 2);
            headerFrame[35] = (byte)crc;
            headerFrame[36] = (byte)(crc >> 8);

            // The send result is not checked here; a failed send shows up as a missing
            // acknowledgement.
            sendFrame(headerFrame);

            long start = System.currentTimeMillis();
            long end = start + 5*1000L;

            // Busy-waits up to 5 seconds for the handler to set ackReceived from a 0x14 reply.
            while(System.currentTimeMillis() <= end){
                if(ackReceived == true){
                    break;
                }
            }
            // After the header is accepted, the thread sleeps 3 seconds before the first data
            // frame.
            if(ackReceived == true){
                try{
                    Thread.sleep(3000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                //成立后
                // preparing header frame done, now sending out firmware
                dataFrame[0] = 0x17;
                // The start, command group and command bytes are the same in every data frame, so
                // they are set once outside the loop.
                dataFrame[1] = (byte)0xEA;
                dataFrame[8] = 0x14; // set
                dataFrame[9] = 0x14; // firmware update

                uploadStartTime = System.currentTimeMillis();

                // packetIndex counts from 1, so the last frame is found by packetIndex ==
                // totalPackets.
                for(int i=0; i<totalPackets; i++)
                {
                    packetIndex++;
                    chunkSize = packetSize;

                    // Only the last frame can be short, and only when there is a remainder;
                    // otherwise it carries a full 213 bytes.
                    if(packetIndex == totalPackets){
                        Log.d(logTag, "uploadFirmware all time: " + (System.currentTimeMillis()-uploadStartTime));
                        if(hasRemainder == 1){
                            chunkSize = remainderSize;
                        }
                    }

                    // Payload length is 2 bytes of index, the chunk and 2 bytes of CRC, so it is
                    // 217 at most and fits in byte 2 alone.
                    int length = chunkSize + 2 + 2;
                    dataFrame[2] = (byte)(length);
                    // The header CRC is redone for every frame because byte 2 changes on the last
                    // one.
                    crc = CrcUtil.crc16(dataFrame, 2, 9);
                    dataFrame[11] = (byte)crc;
                    dataFrame[12] = (byte)(crc >> 8);
                    // Packet index, 2 bytes, low byte first, followed by the chunk from byte 15.
                    dataFrame[13] = (byte)(packetIndex);
                    dataFrame[14] = (byte)(packetIndex >> 8);

                    for(int j=0; j<chunkSize; j++){
                        dataFrame[15+j] = firmwareData[firmwareOffset];
                        firmwareOffset++;
                    }

                    // The CRC covers the index and the chunk and goes in the last two bytes. For a
                    // 148-byte last chunk, length is 152, frameSize is 165, and the CRC is at
                    // bytes 163-164.
                    crc = CrcUtil.crc16(dataFrame, 13, chunkSize + 2);
                    int frameSize = headerLength + length;
                    dataFrame[frameSize-2] = (byte)crc;
                    dataFrame[frameSize-1] = (byte)(crc >> 8);

                    long sendStartTimestamp = System.currentTimeMillis();
                    // Cleared before each send so that an acknowledgement for the previous frame
                    // is not counted for this one.
                    ackReceived = false;
                    // Only frameSize bytes are sent, so a short last frame does not carry stale
                    // bytes from earlier frames.
                    if(sendFrame(Arrays.copyOf(dataFrame, frameSize))){
                        long packetWriteTime = System.currentTimeMillis() - sendStartTimestamp;
                        // A write that takes longer than 5 ms only increments resendCount; nothing
                        // is sent again.
                        if(packetWriteTime > 5){ //单包发送大于5ms
                            resendCount++;
                        }

                        // Progress is the share of image bytes already copied into frames; 426 of
                        // 1000 gives 42.
                        uploadPercent = (int)((float)firmwareOffset/firmwareSize*100.0f);
                        uiHandler.post(uploadProgressUpdater);

                        // After the last frame, the device checks the whole image, so the thread
                        // waits a fixed 16 seconds instead of polling.
                        if(packetIndex == totalPackets){ //全部发完等待
                            ackReceived = false;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    uploadDialog.dismiss();

                                    md5DialogBuilder.setMessage(getString(R.string.update_checking_md5));
                                    md5DialogBuilder.setCancelable(false);
                                    md5Dialog = md5DialogBuilder.show();
                                }
                            });

                            try{
                                Thread.sleep(16000);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }

                            // An acknowledgement within that wait means the device accepted the
                            // image. The link is closed and the user is told the device will
                            // restart.
                            if(true == ackReceived){
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        disconnectIfConnected();
                                        md5Dialog.dismiss();
                                        resultDialogBuilder.setCancelable(true);
                                        resultDialogBuilder.setMessage(getString(R.string.update_device_restart));
                                        resultDialog = resultDialogBuilder.show();
                                    }
                                });
                            }else{
                                String resultTip;
                                // Error status 6 from the device gets the MD5 message; any other
                                // failure gets a general one.
                                if(6 == deviceErrorCode){//MD5 erro
                                    resultTip = getString(R.string.update_md5_err);
                                }else{//其他
                                    resultTip = "升级失败";
                                }
                                final String message = resultTip;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        md5Dialog.dismiss();
                                        resultDialogBuilder.setCancelable(true);
                                        resultDialogBuilder.setMessage(message);
                                        resultDialog = resultDialogBuilder.show();
                                    }
                                });
                            }

                            break; //退出循环

                        }else{//继续发
                            // Busy-waits 120 ms after each middle frame and then checks the
                            // acknowledgement once; an acknowledgement that arrives later counts
                            // as missing.
                            long endTime = System.currentTimeMillis() + 120;
                            while(System.currentTimeMillis() <= endTime){
                            }

                            // A missing acknowledgement or a user cancel stops the upload; status
                            // 4 and 5 from the device choose more specific messages.
                            if(false == ackReceived || userCancelled == true){
                                String resultTip = getString(R.string.update_fail);

                                switch (deviceErrorCode){
                                    case 4:
                                        resultTip = getString(R.string.update_send_package_order_err);
                                        break;
                                    case 5:
                                        resultTip = getString(R.string.update_write_file_system_err);
                                        break;
                                    default:
                                }

                                final String message = resultTip;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadDialog.dismiss();

                                        resultDialogBuilder.setMessage(message);
                                        resultDialogBuilder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        resultDialog = resultDialogBuilder.show();
                                    }
                                });
                                break;
                            }

                        }

                    }else{
                        // A write refused by the helper, for example because the link is not
                        // connected, stops the upload at once.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                uploadDialog.dismiss();

                                resultDialogBuilder.setMessage(getString(R.string.update_send_err));
                                resultDialog = resultDialogBuilder.show();
                            }
                        });

                        break; //退出循环
                    }

                }

            }else{
                // The header was never acknowledged: status 2 and 3 choose specific messages, and
                // any other value, including no reply at all, gives the general failure.
                String resultTip = getString(R.string.update_fail);

                switch (deviceErrorCode){
                    case 2:
                        resultTip = getString(R.string.update_working);
                        break;
                    case 3:
                        resultTip = getString(R.string.update_open_file_err);
                        break;
                    default:
                }

                final String message = resultTip;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadDialog.dismiss();

                        resultDialogBuilder.setMessage(message);
                        resultDialog = resultDialogBuilder.show();
                    }
                });

            }
            // Reached after every outcome except the MD5 mismatch, which restarts the heartbeat
            // itself.
            bleService.startHeartbeat();
        }

    };

    /**
     * Posted by the upload thread so the dialog is only changed on the main thread.
     */
    private Runnable uploadProgressUpdater = new Runnable() {
        @Override
        public void run() {
            uploadDialog.setProgress(uploadPercent);
        }
    };

    private ProgressDialog downloadDialog;
    private int downloadedBytes;
    private int downloadPercent;
    // Download Runnable
    private Runnable firmwareDownloadTask = new Runnable() {
        // Reads firmwareUrl into memory in 1 KB blocks, posting progress after each read. Success
        // is a complete download whose length matches the server's Content-Length; on success it
        // starts the upload from the main thread.
        @Override
        public void run() {
            // Reset here because the same Runnable is reused for each download and the cancel
            // button leaves the flag set.
            cancelDownload = false;
            try {
                // open the HTTP connection
                URL url = new URL(firmwareUrl);
                // Connect and read each time out after 5 seconds; a timeout surfaces as an
                // IOException below.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5 * 1000);
                urlConnection.setReadTimeout(5 * 1000);

                // read data into memory
                urlConnection.connect();
                // getContentLength returns -1 when the server sends no length, which makes the
                // size check at the end fail.
                firmwareSize = urlConnection.getContentLength();
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                downloadedBytes = 0;
                byte[] buffer = new byte[1024];
                int bytesRead = 0;

                // in case user cancelled download
                do {
                    // read returns -1 at end of stream; that falls into the else branch below,
                    // which finishes the download.
                    bytesRead = inputStream.read(buffer);

                    if(bytesRead > 0){ // at least 1 byte has been transmitted
                        downloadedBytes += bytesRead;
                    }

                    // update download percent
                    downloadPercent = (int)((float)downloadedBytes / firmwareSize * 100.0f);
                    // Posted on every pass, including the final one, so the bar reaches 100 on a
                    // full download.
                    uiHandler.post(downloadProgressUpdater);

                    if(bytesRead > 0){
                        outputStream.write(buffer, 0, bytesRead);
                    }else{ //结束
                        // The bytes are kept in firmwareData even if the size check below fails,
                        // but only a matching size starts the upload.
                        firmwareData = outputStream.toByteArray();
                        outputStream.flush();

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                            }
                        });

                        // The upload starts only when the downloaded byte count equals the
                        // announced length and is nonzero.
                        if(firmwareSize == downloadedBytes && downloadedBytes > 0)
                        {
                            // start uploading firmware
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startFirmwareUpload();
                                }
                            });
                        }else{
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.toast_download_update_file_err), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Leaves the loop on completion; a cancel leaves it through the loop
                        // condition instead, with no message shown.
                        break;
                    }

                } while(cancelDownload != true);

                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                // Any network or stream error ends the download with a toast; the progress dialog
                // is dismissed on the main thread.
                e.printStackTrace();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_network_err), Toast.LENGTH_LONG).show();
                        downloadDialog.dismiss();
                    }
                });
            }
        }
    };
    private Runnable downloadProgressUpdater = new Runnable() {
        @Override
        public void run() {
            downloadDialog.setProgress(downloadPercent);
        }
    };
    /**
     * Set by the download dialog's cancel button and read by the worker after each block.
     */
    private boolean cancelDownload;

    private void startFirmwareUpload(){
        // The worker thread starts before the dialog below is built; the thread's first posted
        // dialog changes run later on the main thread.
        new Thread(firmwareUploadTask).start();

        uploadDialog = new ProgressDialog(MainActivity.this);

        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadDialog.setTitle(getString(R.string.update_uploading_firmware));
        uploadDialog.setMessage("\n\n"+getString(R.string.update_do_not_power_off_device) + "\n" + getString(R.string.update_current_progress));
        uploadDialog.setIcon(R.drawable.ic_launcher);

        uploadDialog.setMax(100);
        uploadDialog.incrementProgressBy(0);
        uploadDialog.setIndeterminate(false);

        // Cancel only sets userCancelled; the worker notices it after the current data frame's
        // wait and then shows the failure message.
        uploadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The heartbeat is restarted as soon as the user cancels, while the worker thread
                // may still be finishing.
                userCancelled = true;
                bleService.startHeartbeat();
            }
        });
        uploadDialog.setCancelable(true);
        uploadDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before anything that calls getPref or setPref, including reconnectBle at the
        // end of this method.
        appContext = this;
        infoView = findViewById(R.id.info);

        firmwareCheckButton = findViewById(R.id.btn_firmware_check_update);
        firmwareCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate(1);
            }
        });

        apkCheckButton = findViewById(R.id.btn_apk_check_update);
        apkCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate(2);
            }
        });

        deviceNameView = findViewById(R.id.device_name);
        connectStatusView = findViewById(R.id.connect_status);
        connectButton = findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The button cycles by connectionState: 0 reconnects, 1 abandons the attempt in
                // progress, 2 disconnects the live link.
                if(connectionState == 0){
                    reconnectBle();
                }else if(connectionState == 1){
                    disconnectBle();
                }else if(connectionState == 2){
                    disconnectIfConnected();
                }
            }
        });

        floatingButton = findViewById(R.id.btn_open_floating);
        floatingButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                openFloatingWindow();
            }
        });

        // Without an adapter the activity is already finishing, and the early return keeps the
        // Bluetooth calls below from running on null.
        checkBleSupport();
        if (bluetoothAdapter == null) {
            return; // finishing: nothing below works without an adapter
        }
        // Location permission is requested alongside Bluetooth setup; a refusal only shows a toast
        // in onRequestPermissionsResult.
        requestLocationPermission();
        ensureBluetoothOn();

        // for fetching signal strength
        checkTimer = new PeriodicTimer(1000, new Runnable() {
            // Created before any connection, so the handler's start and stop calls always have a
            // timer to use.
            @Override
            public void run() {
                if (bleHelper != null) {
                    bleHelper.readRssi();
                }
            }
        });
        // Stopped at once so RSSI polling begins only when the handler reports a BLE connection.
        checkTimer.stop(); // stop immediately

        bindBleService();

        // The floating window tells the activity it has closed through this broadcast action,
        // which CloseFloatingReceiver handles.
        closeFilter = new IntentFilter();
        closeFilter.addAction("cn.hs.ble_rc.closeFloating"); //只有持有相同的action的接受者才能接收此广播
        closeReceiver = new CloseFloatingReceiver();
        registerReceiver(closeReceiver, closeFilter);

        // Reconnects to the saved device as soon as the screen is set up.
        reconnectBle();
    }
    private IntentFilter closeFilter;
    private CloseFloatingReceiver closeReceiver;

    public void openFloatingWindow(){
        // Without overlay permission, this opens the system settings screen with request code 111;
        // onActivityResult calls this method again once permission is granted.
        if(!Settings.canDrawOverlays(this)){
            Toast.makeText(this, getString(R.string.toast_not_float_permission), Toast.LENGTH_SHORT).show();
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), 111);
        }else{
            // isFloatingShown is static, so only one floating window is opened until the close
            // broadcast clears the flag.
            if(isFloatingShown == false){
                isFloatingShown = true;
                lockFloatingButton();
            }
        }
    }

    public class CloseFloatingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Clears the flag and enables the button again so the window can be reopened.
            if(action.equals("cn.hs.ble_rc.closeFloating")){
                isFloatingShown = false;
                floatingButton.setEnabled(true);
                floatingButton.setBackground(getResources().getDrawable(R.drawable.butsel1));
            }
            abortBroadcast();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop the Bluetooth connections.
        if (classicHelper != null) {
            // Both transports are shut down, then the receiver and the service binding are
            // released, each only if it was set up.
            classicHelper.stop();
        }
        if (bleHelper != null) {
            bleHelper.disconnect();
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
        if (bleConnection != null) {
            unbindService(bleConnection);
        }

        Log.e(logTag, "--- ON DESTROY ---");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(logTag, "+ ON RESUME +");

        // Starts the classic helper only when its state is 0 (idle), so a resume never restarts a
        // connection that is already active.
        if(classicHelper != null){
            // Only start when the connection is idle
            if(classicHelper.getState() == 0){
                classicHelper.start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(logTag, "++ ON START ++");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 1 and 2 match requestLocationPermission; a refusal is only reported with a toast.
        switch (requestCode) {
            case 1: // fine location
            case 2: // coarse location
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.toast_not_permission_location),
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // A first back press shows a hint; a second within 1200 ms moves the app to the home
            // screen instead of finishing it. Presses 1500 ms apart each only show the hint.
            if (System.currentTimeMillis() - lastBackPressTime > 1200) {
                //Toast 提示用户再按一次后退键退出应用程序
                showToast(getString(R.string.clickaganstr));
                //记录用户首次点击返回键的事件
                lastBackPressTime = System.currentTimeMillis();
            }else{
                    //直接退出应用程序
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //输入提示框，随后自动消失
    private void showToast(String msg){
        // One Toast is reused and its text replaced, so quick messages replace each other instead
        // of queuing.
        if(toast == null){
            toast = Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG);
        }
        toast.setText(msg);
        toast.show();
    }

    /**
     * Opens the installer for the file at downloadFilePath, or first sends the user to
     * install-source settings (code 500) when the app may not install packages.
     */
    private void installApk(){
        if(!getPackageManager().canRequestPackageInstalls()){
            openInstallSourceSettings();
        }else{
            File apkFile = new File(downloadFilePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uriForFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android7.0以上
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);	//添加这一句表示对目标应用临时授权该Uri所代表的文件
                // The authority must match a FileProvider declared for the package with the
                // ".fileProvider" suffix.
                uriForFile = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileProvider", apkFile);
            }else {
                uriForFile = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            // A missing installer activity or other launch failure is only logged.
            try{
                getApplicationContext().startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /* 打开安装来源设置窗口 */
    private void openInstallSourceSettings(){
        // Android 8.0 and later has a per-app unknown-sources screen; older versions open the
        // general security settings.
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0.0
            intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));

        }else {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS, Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(intent, 500);
    }
}
