/*
 * Handles the update server's JSON reply for one update type and decides whether an update exists.
 * The decision comes from the server's own verdict, or from matching the device or app's model and
 * hardware codes against a list of entries. When an update is found, it stores the version name,
 * MD5, file name and URL on the activity for downloadUpdate and the upload thread. It then
 * replaces the checking dialog with an update-found or up-to-date dialog whose buttons receive
 * this callback.
 */
package cn.hs.ble_rc;

import android.app.AlertDialog;
import android.widget.Toast;

import cn.hs.ble_rc.net.http.HttpHelper;
import cn.hs.ble_rc3.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UpdateCheckCallback implements HttpHelper.RequestCallback {
    /**
     * The activity's checking dialog, isChecking flag and update fields are read and written
     * directly through this reference.
     */
    final MainActivity activity;
    /**
     * 1 means device firmware and 2 means the app; ConfirmUpdateListener reads it to choose the
     * download.
     */
    final int updateType;

    UpdateCheckCallback(MainActivity activity, int updateType){
        this.activity = activity;
        this.updateType = updateType;
    }

    @Override
    public void onError(Throwable throwable) {
        // Also called with null for a non-200 reply and with the exception on a JSON error.
        activity.checkingDialog.dismiss();
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.toast_network_err), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinished() {
        // Clearing the flag lets checkForUpdate send another request.
        activity.isChecking = false;
    }

    @Override
    public void onSuccess(String s) {
        try {
            String updateMessage = "";
            int hasUpdate = 0; // 是否需要更新
            JSONObject jsonObject = new JSONObject(s);

            int errCode = jsonObject.getInt("errorCode");
            // Only errorCode 200 is a usable reply; anything else is reported like a network
            // error.
            if (errCode == 200){
                JSONObject data = jsonObject.getJSONObject("data");
                int whoHasUpdate = data.getInt("whoJudgeHasUpdate");
                // With whoJudgeHasUpdate 1, the server's hasUpdate value decides; any other value
                // makes the client compare its own codes with the clientJudgeHasUpdate list.
                if(whoHasUpdate == 1){
                    JSONObject serverJudgeJson = data.getJSONObject("serverJudgeHasUpdate");
                    hasUpdate = serverJudgeJson.getInt("hasUpdate");
                    // The update fields are copied only when an update exists, so an up-to-date
                    // reply leaves earlier values on the activity.
                    if(hasUpdate == 1){
                        activity.newVersionName = serverJudgeJson.getString("versionName");
                        int newVersionCode = serverJudgeJson.getInt("newestVersion");
                        String time = serverJudgeJson.getString("time");
                        int forceUpdate = serverJudgeJson.getInt("focreUpdate"); //是否强制更新
                        updateMessage = serverJudgeJson.getString("updateMsg");//更新内容
                        activity.firmwareMd5 = serverJudgeJson.getString("md5");
                        activity.firmwareFileName = serverJudgeJson.getString("fileName");
                        activity.firmwareUrl = serverJudgeJson.getString("url");
                    }
                }else{
                    JSONArray clientJudgeArray = data.getJSONArray("clientJudgeHasUpdate");
                    short deviceModelCode = 0;
                    short deviceHardVersionCode = 0;
                    int deviceSoftVersionCode = 0;
                    // Uses the same codes checkForUpdate sent. Firmware uses the values from the
                    // device's 0x03 reply; the app uses model 256, hardware 1 and its version
                    // code.
                    switch (updateType){
                        case 1:
                            deviceModelCode = BleService.modelCode;
                            deviceHardVersionCode = BleService.hardwareVersionCode;
                            deviceSoftVersionCode = BleService.softwareVersionCode;

                            break;
                        case 2:
                            deviceModelCode = 256;
                            deviceHardVersionCode = 1;
                            deviceSoftVersionCode = activity.appVersionCode;
                            break;
                        default:
                    }

                    // The first entry that lists both the model code and the hardware code
                    // decides. Model 5, hardware 2, software 10 against modelCodes [5,6],
                    // hardwareVersionCodes [2] and newestVersion 12 finds an update. With
                    // newestVersion 10 there is none, and later entries are not checked.
                    for(int i=0; i < clientJudgeArray.length(); i++){
                        boolean isModelCodeMatched = false;
                        boolean isHardVersionCodeMatched = false;
                        JSONObject clientJudgeJson = clientJudgeArray.getJSONObject(i);
                        JSONArray modelCodes = clientJudgeJson.getJSONArray("modelCodes");
                        JSONArray hardwareVersionCodes = clientJudgeJson.getJSONArray("hardwareVersionCodes");

                        //型号
                        for(int j=0; j < modelCodes.length(); j++){
                            if(deviceModelCode == modelCodes.getInt(j)){
                                isModelCodeMatched = true;
                                break;
                            }
                        }

                        //硬件版本号
                        for(int k=0; k < hardwareVersionCodes.length(); k++){
                            if(deviceHardVersionCode == hardwareVersionCodes.getInt(k)){
                                isHardVersionCodeMatched = true;
                                break;
                            }
                        }

                        if(true == isModelCodeMatched && true == isHardVersionCodeMatched){
                            int newVersionCode = clientJudgeJson.getInt("newestVersion");
                            if(newVersionCode > deviceSoftVersionCode){
                                activity.newVersionName = clientJudgeJson.getString("versionName");
                                String time = clientJudgeJson.getString("time");
                                int forceUpdate = clientJudgeJson.getInt("focreUpdate"); //是否强制更新
                                updateMessage = clientJudgeJson.getString("updateMsg");//更新内容
                                activity.firmwareMd5 = clientJudgeJson.getString("md5");
                                activity.firmwareFileName = clientJudgeJson.getString("fileName");
                                activity.firmwareUrl = clientJudgeJson.getString("url");

                                hasUpdate = 1;
                            }
                            break;//查找完毕直接跳出循环
                        }
                    }
                }
            }else{
                // The checking dialog is dismissed inside onError, so the return skips the second
                // dismiss below.
                onError(null);
                return;
            }
            activity.checkingDialog.dismiss();

            if(hasUpdate == 1){//有
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.update_title));
                builder.setMessage(activity.getString(R.string.update_founded_update) + "\n" + activity.newVersionName
                        + "\n"+
                        activity.getString(R.string.update_update_content) + "\n" + updateMessage + "\n\n" +
                        activity.getString(R.string.update_do_not_power_off_device) + "\n\n" +
                        activity.getString(R.string.update_are_you_sure_update));
                // Confirming passes this callback on so ConfirmUpdateListener can reach the
                // activity and the update type.
                builder.setPositiveButton(activity.getString(R.string.confirm), new ConfirmUpdateListener(this));
                builder.setNegativeButton(activity.getString(R.string.cancel), new CancelUpdateListener(this));
                builder.show();

            }else{//没有
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.update_title));
                builder.setMessage(activity.getString(R.string.update_also_newest_version));
                builder.setPositiveButton(activity.getString(R.string.confirm), new ConfirmLatestListener(this));
                builder.setNegativeButton(activity.getString(R.string.cancel), new CancelLatestListener(this));
                builder.show();
            }
        }catch (JSONException e){
            // A missing key or wrong value type ends the check like a network error, whatever
            // fields were already copied to the activity.
            e.printStackTrace();
            onError(e);
        }
    }

}
