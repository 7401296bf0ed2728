/*
 * Posts a self-rescheduling Runnable to a main-looper handler, so the task always runs on the main
 * thread, whichever thread calls start or stop.
 */
package cn.hs.ble_rc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every period until stopped; the first run comes one period
 * after start().
 */
public class PeriodicTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long periodMs;
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Scheduled before the task runs, so a task that calls stop() ends the timer.
            handler.postDelayed(this, periodMs);
            task.run();
        }
    };

    public PeriodicTimer(long periodMs, Runnable task) {
        this.periodMs = periodMs;
        this.task = task;
    }

    public void start() {
        // Removing a pending tick first makes a second start() restart the period instead of
        // running two timers.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, periodMs);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
