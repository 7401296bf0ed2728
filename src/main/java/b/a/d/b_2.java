package b.a.d;

/**
 * Handle of a download that HttpHelper.download started; b() stops it, and no onSuccess comes
 * after that.
 */
public class b_2 {
    public volatile boolean cancelled;

    public void b() {
        cancelled = true;
    }
}
