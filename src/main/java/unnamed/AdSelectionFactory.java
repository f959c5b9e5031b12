package unnamed;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * Stateless holder of static factories. Every call builds a new object, so nothing is shared
 * between callers.
 */
public final class AdSelectionFactory {
    public static AdSelectionConfig.Builder newAdSelectionConfigBuilder() {
        return new AdSelectionConfig.Builder();
    }

    /**
     * Creates a {@link ReportImpressionRequest} for the given ad selection.
     *
     * @param adSelectionId the ID of the selected ad outcome.
     * @param adSelectionConfig the {@link AdSelectionConfig} used for the ad selection.
     **/
    public static ReportImpressionRequest newReportImpressionRequest(long adSelectionId,
                                                              AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    /**
     * Creates an AccessibilityNodeInfo.TouchDelegateInfo from the given map.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map targetMap) {
        // The map is passed raw and unchecked, so wrong key or value types only surface inside
        // TouchDelegateInfo.
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    /**
     * Sets the content MIME types on the given {@link EditorInfo}.
     */
    public static void setContentMimeTypes(EditorInfo editorInfo,
                                           String[] contentMimeTypes) {
        // The array reference is stored, not copied. Later writes to the caller's array show
        // through editorInfo.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
