/*
 * Runs each request on a new thread and posts every callback to the main looper's queue. Because
 * one worker posts progress, then success or error, then onFinished to that same queue in that
 * order, the callbacks arrive in that order too. Any Exception thrown by the work, including a
 * non-200 response from open, becomes onError instead of onSuccess, and onFinished is posted
 * either way. The single instance holds no state, so concurrent calls don't interfere.
 */
package cn.hs.ble_rc.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * HTTP on worker threads; every callback runs on the main thread, onFinished last.
 */
public class HttpHelper {
    public interface Callback {
        void onError(Throwable throwable);

        void onFinished();
    }

    public interface RequestCallback extends Callback {
        void onSuccess(String s);
    }

    public interface DownloadCallback extends Callback {
        void onSuccess(File file);

        void onProgress(long total, long current, boolean isDownloading);
    }

    private static final HttpHelper instance = new HttpHelper();

    public static HttpHelper getInstance() {
        return instance;
    }

    private static void onMain(Runnable runnable) {
        // A new Handler per post still targets the one main queue, so posts keep their order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs work on a worker thread, then the Runnable it returns (or onError), then onFinished. */
    private static void inBackground(final Callback callback, final Callable<Runnable> work) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success, the Runnable that work returns, which calls onSuccess, is what
                    // gets posted.
                    onMain(work.call());
                } catch (final Exception e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished();
                    }
                });
            }
        }).start();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 5 seconds; a stalled connect or read throws and ends as onError.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // getResponseCode sends the request, so any status but 200 fails before a stream is
        // returned.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        return connection;
    }

    /** A GET with params URL-encoded in its query; the body goes to onSuccess. */
    public void request(final String url, final Map<String, String> params, final RequestCallback callback) {
        inBackground(callback, new Callable<Runnable>() {
            @Override
            public Runnable call() throws IOException {
                StringBuilder query = new StringBuilder();
                // With params q="a b" then n="1" the query becomes ?q=a+b&n=1; an empty map leaves
                // url as is, url must not carry a query already since ? is added, and a null map
                // throws here and reaches onError.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.length() == 0 ? '?' : '&')
                            .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                InputStream in = open(url + query).getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    body.write(buffer, 0, count);
                }
                in.close();
                // The body is read whole into memory and decoded as UTF-8 whatever the response
                // declares.
                final String text = body.toString("UTF-8");
                return new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(text);
                    }
                };
            }
        });
    }

    /** Saves url to path with progress; the returned handle's cancel() stops it. */
    public DownloadTask download(final String url, final String path, final DownloadCallback callback) {
        final DownloadTask task = new DownloadTask();
        inBackground(callback, new Callable<Runnable>() {
            @Override
            public Runnable call() throws IOException {
                HttpURLConnection connection = open(url);
                // getContentLength gives -1 when the length is unknown, and that -1 reaches
                // onProgress as total.
                final long total = connection.getContentLength();
                final File file = new File(path);
                InputStream in = connection.getInputStream();
                // An existing file at path is overwritten.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    long current = 0;
                    int count;
                    // cancel() is seen before each read; the bytes written so far stay in the
                    // file, and onFinished still follows.
                    while (!task.cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        current += count;
                        final long done = current;
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                // Each chunk posts its own progress, so onProgress sees a running
                                // byte count; isDownloading is always true here.
                                callback.onProgress(total, done, true);
                            }
                        });
                    }
                } finally {
                    in.close();
                    out.close();
                }
                return new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since cancel() may come after the last
                        // read but before this runs.
                        if (!task.cancelled) {
                            callback.onSuccess(file);
                        }
                    }
                };
            }
        });
        // Returned without waiting for the worker.
        return task;
    }
}
