package unnamed;

import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

/**
 * Static factories only. No instance state is kept between calls.
 */
public final class WebMessageFactory {
    /**
     * Constructs a new JobInfo.TriggerContentUri instance.
     * @param uri The content URI to watch for changes.
     * @param flags Flags for this observer.
     * @return JobInfo.TriggerContentUri
     */
    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    /**
     * Creates a new {@link TracingConfig.Builder}.
     */
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * The ports array is handed over by reference, so later changes to it are visible to the
     * message.
     */
    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    /**
     * Empty bodies with no effect when called.
     */
    public static void doNothing() {}

    public static void doNothing2() {}
}
