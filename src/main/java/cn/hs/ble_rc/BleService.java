/*
 * Runs a floating overlay window with four status indicators and a luminance slider for a control
 * box. Taps on the overlay become fixed-length command frames, sent through either the classic or
 * the BLE helper held by MainActivity. Device state lives in public static fields. The update
 * methods compare each value with its last* copy and redraw an indicator only when it changed or
 * when a forced refresh is asked for. A Handler on the service's thread polls status every 2
 * seconds until modelCode becomes nonzero, then switches to a 2-second heartbeat, and callers
 * reach all of this through the ControlBinder from onBind.
 */
package cn.hs.ble_rc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import cn.hs.ble_rc3.R;

public class BleService extends Service {
    public static int powerState;//控制盒上电状态
    public static int lineState;//断线状态
    public static int fanState;//排气扇状态
    public static int lightState;//透雾灯状态
    /**
     * Last values drawn to the overlay. The update* methods compare against these so unchanged
     * state is not redrawn, and resetState zeroes both sets together.
     */
    public static int lastPowerState;
    public static int lastLineState;
    public static int lastFanState;
    public static int lastLightState;
    public static int luminance;//透雾灯亮度
    public static int lastLuminance;
    public static short modelCode;//0 时轮询状态，否则发送心跳
    public static short hardwareVersionCode;
    public static int softwareVersionCode;
    private static final String TAG = BleService.class.getSimpleName();
    /**
     * Set in onCreate; nothing in this class sets it back.
     */
    public boolean isRunning = false;

    /**
     * Redraws power, line and light with luminance; force true redraws even when values match
     * their last copies, as showFloating needs for freshly inflated views. The fan indicator has
     * no update of its own and follows power.
     */
    private void refreshAll(boolean force){
        updatePower(force);
        updateLine(force);
        updateLuminance(force);
    }

    /**
     * Returns every status field to its start value, with softwareVersionCode at Integer.MAX_VALUE
     * rather than 0, and clears modelCode so a later status poll keeps repeating. Indicators are
     * turned off directly, skipping the compare step, and views still null before showFloating are
     * skipped.
     */
    private void resetState() {
        modelCode = 0;
        hardwareVersionCode = 0;
        softwareVersionCode = Integer.MAX_VALUE;
        powerState = 0;
        lineState = 0;
        fanState = 0;
        lightState = 0;
        lastPowerState = 0;
        lastLineState = 0;
        lastFanState = 0;
        lastLightState = 0;
        luminance = 0;
        lastLuminance = 0;
        powerOff();
        lineOff();
        lightOff();
    }

    private void setIndicator(View view, byte status) {
        // Status 1 paints green and any other value grey; a null view, as before the overlay is
        // inflated, is ignored.
        if(view!=null)view.setBackgroundColor(status==1? Color.rgb(0,200,0):Color.rgb(192,192,192));
    }

    private Toast toast= null;
    /**
     * One Toast is created lazily and reused, so rapid messages replace its text instead of
     * queueing several toasts.
     */
    private void showToast(String content){
        if(toast==null) toast=Toast.makeText(getApplicationContext(),content,Toast.LENGTH_LONG);
        toast.setText(content);
        toast.show();
    }

    private void sendFrame(byte[] frame) {
        // Picks the classic or BLE helper from MainActivity.isBleMode. When that helper's state is
        // anything but 3, a toast is shown and the frame is dropped, not queued.
        if (!MainActivity.isBleMode ? MainActivity.classicHelper.getState() != 3 : MainActivity.bleHelper.getState() != 3) {
            showToast(getString(R.string.toast_please_connect_first));
            return;
        }
        if (!MainActivity.isBleMode) {
            MainActivity.classicHelper.write(frame);
        } else {
            MainActivity.bleHelper.write(frame);
        }
    }

    private void sendLuminance(int l){
        // Written into cmdFrame itself, not a copy, so bytes 8, 9 and 13 stay in it for the next
        // onControlClick frame.
        cmdFrame[8]=30;
        cmdFrame[9]=30;
        // The up and down buttons clamp luminance to 0 to 100 before calling; the slider passes
        // its progress times 5.
        cmdFrame[13]=(byte)l;
        // Every sender finishes a frame the same way: CrcUtil.crc16 from index 2 with argument 9
        // goes little-endian into bytes 11 and 12, and a second CRC from byte 13 over cmdLength-2
        // fills the last two bytes. With cmdLength 5 those are indices 16 and 17, the end of the
        // 18-byte array.
        int crc=CrcUtil.crc16(cmdFrame,2,9);
        cmdFrame[11]=(byte)crc;
        cmdFrame[12]=(byte)(crc>>8);
        crc=CrcUtil.crc16(cmdFrame,13,cmdLength-2);
        cmdFrame[cmdLength+13-2]=(byte)crc;
        cmdFrame[cmdLength+13-1]=(byte)(crc>>8);
        sendFrame(cmdFrame);
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, widthDp 110 gives 110*2+0.5 = 220.5, cast to
     * 220, and heightDp 222 gives 444.
     */
    public static int dpToPx(Context context,float dpValue){
        float scale=context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
    }

    /**
     * The no-argument constructor binds to the thread building the service, which for a Service is
     * the main thread, so both runnables and their toasts run there.
     */
    Handler handler = new Handler();

    /**
     * Shared by control taps and luminance commands. After construction only bytes 8, 9, 11, 12,
     * 13, 16 and 17 are written, so every other byte keeps its initial value.
     */
    private byte[] cmdFrame = {0x17, (byte) 0xEA, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};

    /**
     * Byte count from index 13 to the end of the frame; it fixes where the trailing CRC goes, so
     * the array must stay at least 13 + cmdLength long.
     */
    private int cmdLength = 5;

    /**
     * Only posts, without removing a pending copy; the runnable itself clears pending copies
     * before each repost.
     */
    public void startHeartbeat() {
        handler.postDelayed(heartbeatRunnable, 2000);
    }

    public void stopHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable);
    }

    /**
     * Kept apart from cmdFrame, so a heartbeat sent between taps does not change the bytes a later
     * command reuses.
     */
    private byte[] heartbeatFrame = {0x17, (byte) 0xEA, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};
    private int heartbeatLength = 5;
    Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Bytes 8 and 9 are fixed at 10 and 1, yet both CRCs are recomputed on each run.
            heartbeatFrame[8] = 10;
            heartbeatFrame[9] = 1;
            int c=CrcUtil.crc16(heartbeatFrame,2,9);
            heartbeatFrame[11]=(byte)c;
            heartbeatFrame[12]=(byte)(c>>8);
            c=CrcUtil.crc16(heartbeatFrame,13,heartbeatLength-2);
            heartbeatFrame[heartbeatLength+13-2]=(byte)c;
            heartbeatFrame[heartbeatLength+13-1]=(byte)(c>>8);
            sendFrame(heartbeatFrame);
            // Removing before reposting leaves a single pending heartbeat even if startHeartbeat
            // queued another copy.
            handler.removeCallbacks(heartbeatRunnable);
            handler.postDelayed(heartbeatRunnable, 2000);
        }
    };

    private byte[] statusFrame = {0x17, (byte) 0xEA, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};
    private int statusLength = 5;
    Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // Same frame scheme as the heartbeat, with bytes 8 and 9 set to 10 and 3 in their own
            // buffer.
            statusFrame[8] = 10;
            statusFrame[9] = 3;
            int c=CrcUtil.crc16(statusFrame,2,9);
            statusFrame[11]=(byte)c;
            statusFrame[12]=(byte)(c>>8);
            c=CrcUtil.crc16(statusFrame,13,statusLength-2);
            statusFrame[statusLength+13-2]=(byte)c;
            statusFrame[statusLength+13-1]=(byte)(c>>8);
            sendFrame(statusFrame);
            // Polling reschedules itself only while modelCode is 0; once it is set, this run
            // hands over to the heartbeat and the status chain stops.
            if(modelCode==0){
                startStatusPolling();
            }else {
                startHeartbeat();
            }
        }
    };

    public void startStatusPolling() {
        handler.postDelayed(statusRunnable, 2000);
    }

    public void stopStatusPolling() {
        handler.removeCallbacks(statusRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both runnables are removed so the handler stops sending frames once the service is gone.
        stopHeartbeat();
        stopStatusPolling();
    }

    public void updatePower(boolean forceUpdate) {
        if (!forceUpdate && powerState == lastPowerState) {
            return;
        }
        // The assignment inside the condition stores the new value in lastPowerState before
        // branching, so a non-forced call right after sees no change and returns. Any value other
        // than 1 counts as off.
        if((lastPowerState=powerState)==1){
            powerOn();
        }else{
            powerOff();
        }
    }

    /**
     * Fan state is tied to power: switching power off clears fanState and greys the fan indicator
     * with it.
     */
    public void powerOff(){
        fanState=0;
        setIndicator(powerText,(byte)0);
        setIndicator(fanText,(byte)0);
    }

    public void powerOn(){
        fanState=1;
        setIndicator(powerText,(byte)1);
        setIndicator(fanText,(byte)1);
    }

    public void lightOff(){
        setIndicator(lightText,(byte)0);
        if (luminancePro != null) {
            // Progress set from code reaches the slider listener with fromUser false, so this
            // reset sends no frame.
            luminancePro.setProgress(0);
        }
    }

    public void lightOn(){
        setIndicator(lightText,(byte)1);
    }

    public void updateLuminance(boolean forceUpdate) {
        // Light state and luminance are checked separately, so a luminance change moves the slider
        // without touching the light indicator.
        if (forceUpdate || lightState != lastLightState) {
            if ((lastLightState = lightState) == 1) {
                lightOn();
            } else {
                lightOff();
            }
        }
        if (forceUpdate || luminance != lastLuminance) {
            int current = lastLuminance = luminance;
            if (luminancePro != null) {
                // One slider step is 5 luminance units, and integer division drops the rest:
                // luminance 47 gives progress 9, which the slider would send back as 45.
                int progress = current / 5;
                luminancePro.setProgress(progress);
                Log.i(TAG, "setLedStatus: luminance = " + luminance);
                Log.d(TAG, "setLedStatus: progress = " + progress);
            }
        }
    }

    public void updateLine(boolean forceUpdate){
        if (!forceUpdate && lineState == lastLineState) {
            return;
        }
        // Same compare-and-store pattern as updatePower, for the line indicator.
        if((lastLineState=lineState)==1){
            lineOn();
        }else{
            lineOff();
        }
    }

    public void lineOff(){
        setIndicator(lineText,(byte)0);
    }

    public void lineOn(){
        setIndicator(lineText,(byte)1);
    }

    /**
     * Overlay pieces stay null until showFloating succeeds; code outside the overlay listeners
     * checks them for null before use.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View floatingView;
    private RelativeLayout dragLayout;
    private LinearLayout floatingLayout;
    private ImageView minimizedIcon;
    public TextView powerText,lineText;
    private TextView fanText,lightText;

    // 拖动悬浮窗；抬起时位移不足 10 像素则当作点击处理
    private class DragTouchListener implements View.OnTouchListener {
        /**
         * The down position decides tap versus drag at ACTION_UP; the last position turns each
         * move into a delta.
         */
        private int downRawX,downRawY;
        private int lastRawX,lastRawY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX=(int)event.getRawX();
                    downRawY=(int)event.getRawY();
                    lastRawX=(int)event.getRawX();
                    lastRawY=(int)event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveRawX=(int)event.getRawX();
                    int moveRawY=(int)event.getRawY();
                    int dx=moveRawX-lastRawX;
                    int dy=moveRawY-lastRawY;
                    lastRawX=moveRawX;
                    lastRawY=moveRawY;
                    // Moving by the delta since the previous event keeps the window under the
                    // finger without storing its starting x and y.
                    layoutParams.x+=dx;
                    layoutParams.y+=dy;
                    windowManager.updateViewLayout(floatingView,layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // Returning true consumes every event, so the view's own click handling never
                    // fires. For a short tap, the registered OnClickListener is read by reflection
                    // from View's internal fields and called directly. If no listener is set or
                    // the lookup fails, the exception is swallowed and the tap does nothing.
                    if(Math.abs(event.getRawX()-downRawX)<10&&Math.abs(event.getRawY()-downRawY)<10){
                        try {
                            Field listenerInfo=View.class.getDeclaredField("mListenerInfo");
                            listenerInfo.setAccessible(true);
                            Object obj=listenerInfo.get(v);
                            Field onClickListener=obj.getClass().getDeclaredField("mOnClickListener");
                            onClickListener.setAccessible(true);
                            Object object=onClickListener.get(obj);
                            if(object!=null&&object instanceof android.view.View.OnClickListener){
                                ((android.view.View.OnClickListener)object).onClick(v);
                            }
                        } catch (Exception e) {
                        }
                    }else{
                        Log.i("mandroid.cn","button已移动");
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Start position in pixels from the top-left corner, because gravity is LEFT|TOP.
     */
    private int startX=80,startY=300;
    private View minView,closeView;
    /**
     * Minimized and full overlay sizes in dp, converted with dpToPx each time they are applied.
     */
    private int minWidthDp =50, minHeightDp =50;
    private int widthDp =110, heightDp =222;
    private SeekBar luminancePro;
    public TextView luminanceUp;
    private TextView luminanceDown;
    /**
     * Used only to log the time between user moves of the slider.
     */
    private long lastTime;

    public void showFloating() {
        // 打开指定包名的应用
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.dji.industry.pilot");
        // When that app is not installed, getLaunchIntentForPackage returns null and only the
        // overlay is shown.
        if (launchIntent != null) {
            startActivity(launchIntent);
        }

        windowManager=(WindowManager)getSystemService(WINDOW_SERVICE);
        layoutParams=new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required from Android O for drawing over other apps; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type=WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format= PixelFormat.RGBA_8888;
        layoutParams.gravity=Gravity.LEFT|Gravity.TOP;
        // The overlay never takes key focus, and touches outside its bounds reach the app
        // underneath.
        layoutParams.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width = dpToPx(this, widthDp);
        layoutParams.height=dpToPx(this, heightDp);
        layoutParams.x=startX;
        layoutParams.y=startY;
        // Without overlay permission nothing is inflated or added, and every view field stays
        // null.
        if(Settings.canDrawOverlays(this)){
            floatingView= LayoutInflater.from(this).inflate(R.layout.floating,null);
            floatingView.setOnTouchListener(new DragTouchListener());
            floatingLayout = floatingView.findViewById(R.id.ll_floating);
            dragLayout = floatingView.findViewById(R.id.rl_drag);
            minimizedIcon = floatingView.findViewById(R.id.iv_floating_min);
            powerText = floatingView.findViewById(R.id.tv_power);
            lineText = floatingView.findViewById(R.id.tv_line);
            fanText = floatingView.findViewById(R.id.tv_fan);
            lightText = floatingView.findViewById(R.id.tv_light);

            // All four labels route into onControlClick, which picks the command from the view id.
            powerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

            lineText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

            fanText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

            lightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

            minimizedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    floatingLayout.setVisibility(View.VISIBLE);
                    minimizedIcon.setVisibility(View.GONE);
                    // Grows back to full size and shifts x and y by half the growth to keep the
                    // same centre: at density 2.0, width 100 to 220 moves x left by 60.
                    int oldWidth=layoutParams.width;
                    int oldHeight=layoutParams.height;
                    layoutParams.width=dpToPx(BleService.this, widthDp);
                    layoutParams.height=dpToPx(BleService.this, heightDp);
                    layoutParams.x-=(layoutParams.width-oldWidth)/2;
                    layoutParams.y-=(layoutParams.height-oldHeight)/2;
                    windowManager.updateViewLayout(floatingView,layoutParams);
                }
            });

            // The icon also gets a drag listener, so its click above is reached only through the
            // reflection path in DragTouchListener.
            minimizedIcon.setOnTouchListener(new DragTouchListener());

            minView = floatingView.findViewById(R.id.v_min);
            closeView = floatingView.findViewById(R.id.v_close);

            minView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    floatingLayout.setVisibility(View.GONE);
                    minimizedIcon.setVisibility(View.VISIBLE);
                    // Shrinks around the same centre: at density 2.0, 220 by 444 becomes 100 by
                    // 100, so x grows by 60 and y by 172.
                    int diffX=layoutParams.width;
                    int diffY=layoutParams.height;
                    layoutParams.width=dpToPx(BleService.this, minWidthDp);
                    layoutParams.height=dpToPx(BleService.this, minHeightDp);
                    diffX-=layoutParams.width;
                    diffY-=layoutParams.height;
                    layoutParams.x+=diffX/2;
                    layoutParams.y+=diffY/2;
                    windowManager.updateViewLayout(floatingView,layoutParams);
                }
            });
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFloating();
                }
            });
            luminanceUp = floatingView.findViewById(R.id.tv_luminance_up);
            luminancePro = floatingView.findViewById(R.id.control_luminance_SeekBar);
            luminancePro.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags send a frame; progress set by updateLuminance or lightOff is
                    // ignored here.
                    if (fromUser) {
                        long current = System.currentTimeMillis();
                        Log.d(TAG, "onProgressChanged: ChangeLum interval = " + (current - lastTime));
                        lastTime = current;
                        // Multiplying by 5 reverses the division in updateLuminance.
                        int luminance_will_change = progress * 5;
                        sendLuminance(luminance_will_change);
                        Log.d(TAG, "onProgressChanged: i = " + progress);
                        Log.d(TAG, "onProgressChanged: luminance_will_change = " + luminance_will_change);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar p1) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar p1) {
                }
            });
            luminanceDown = floatingView.findViewById(R.id.tv_luminance_down);
            luminanceUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes the static luminance directly but leaves lastLuminance alone, so the
                    // next non-forced updateLuminance sees a difference and moves the slider. 98
                    // plus 5 is clamped to 100.
                    luminance += 5;
                    if (luminance > 100) luminance = 100;
                    sendLuminance(luminance);
                }
            });
            luminanceDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    luminance -= 5;
                    // Clamped at 0, so 3 minus 5 sends 0.
                    if (luminance < 0) luminance = 0;
                    sendLuminance(luminance);
                }
            });

            // Forced before addView so the new indicators show the current state even when nothing
            // changed since the last non-forced update.
            refreshAll(true);

            windowManager.addView(floatingView,layoutParams);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and each one acts on this service instance.
        return new ControlBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The incoming flags are replaced by START_FLAG_REDELIVERY before delegating to Service.
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    public void closeFloating() {
        // The broadcast goes out on every call, but the view is removed only when it exists and
        // MainActivity.isFloatingShown is true.
        sendBroadcast(new Intent("cn.hs.ble_rc.closeFloating"));
        if(floatingView!=null&&MainActivity.isFloatingShown){
            windowManager.removeView(floatingView);
        }
    }

    public void onControlClick(View view) {
        // Checks MainActivity.connectionState first; sendFrame then separately checks the active
        // helper's state.
        if(MainActivity.connectionState != 2){
            showToast(getString(R.string.toast_please_connect_first));
            return;
        }
        // Byte 9 is chosen from the current state field, so the same label sends a different value
        // once that state changes. Any other id, such as the fan label, matches no case, and the
        // frame goes out with bytes 8, 9 and 13 left from the previous command.
        switch (view.getId()) {
            case R.id.tv_light:
                cmdFrame[8] = 30;
                cmdFrame[9] = lightState==0?(byte)10:(byte)20;
                break;
            case R.id.tv_line:
                cmdFrame[8] = 10;
                cmdFrame[9] = lineState==0?(byte)20:(byte)25;
                break;
            case R.id.tv_power:
                cmdFrame[8] = 10;
                cmdFrame[9] = powerState==0?(byte)10:(byte)15;
                break;
            default:
                break;
        }
        int crc=CrcUtil.crc16(cmdFrame,2,9);
        cmdFrame[11]=(byte)crc;
        cmdFrame[12]=(byte)(crc>>8);
        crc=CrcUtil.crc16(cmdFrame,13,cmdLength-2);
        cmdFrame[cmdLength+13-2]=(byte)crc;
        cmdFrame[cmdLength+13-1]=(byte)(crc>>8);
        sendFrame(cmdFrame);
    }

    /**
     * Entry points for bound callers; the no-argument refresh and update calls pass false, so only
     * changed values are redrawn.
     */
    class ControlBinder extends Binder {
        public void closeFloating() {
            BleService.this.closeFloating();
        }

        public void startStatusPolling() {
            BleService.this.startStatusPolling();
        }

        public void startHeartbeat() {
            BleService.this.startHeartbeat();
        }

        public void refreshAll() {
            BleService.this.refreshAll(false);
        }

        public void resetState() {
            BleService.this.resetState();
        }

        public void updatePower() {
            BleService.this.updatePower(false);
        }

        public void updateLuminance() {
            BleService.this.updateLuminance(false);
        }

        public void updateLine() {
            BleService.this.updateLine(false);
        }

        public void showFloating() {
            BleService.this.showFloating();
        }

        public void stopStatusPolling() {
            BleService.this.stopStatusPolling();
        }

        public void stopHeartbeat() {
            BleService.this.stopHeartbeat();
        }
    }
}
