/*
 * The flag is written by cancel() and read by the download thread and the main thread.
 */
package cn.hs.ble_rc.net.http;

/**
 * Handle of a download that HttpHelper.download started; cancel() stops it, and no onSuccess
 * comes after that.
 */
public class DownloadTask {
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }
}
