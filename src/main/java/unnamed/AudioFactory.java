package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.PlaybackParams;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Static factories and setters. Each builder returned is new per call.
 */
public final class AudioFactory {
    /**
     * Creates a new {@link AudioFocusRequest.Builder} for the given focus gain.
     * @param focusGain the type of audio focus gain that will be requested
     * @return AudioFocusRequest.Builder
     */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Creates a new {@link AudioTrack.Builder}.
     * @return AudioTrack.Builder
     */
    public static AudioTrack.Builder newAudioTrackBuilder() {
        return new AudioTrack.Builder();
    }

    /**
     * Construct a new PerformancePoint from a given width, height,
     * and frame rate.
     * <p>
     * @param width Width in pixels.
     * @param height Height in pixels.
     * @param frameRate Frame rate in fps.
     * @return MediaCodecInfo.VideoCapabilities.PerformancePoint
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint
            newPerformancePoint(int width, int height, int frameRate) {
        // The arguments are passed straight through; any validation is up to the platform
        // constructor.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static PlaybackParams newPlaybackParams() {
        return new PlaybackParams();
    }

    /**
     * This and the other doNothing methods have empty bodies.
     */
    public static void doNothing() {}

    public static void applyKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        // Changes keyboard focus traversal: a cluster is entered and left as a single group.
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void doNothing2() {}

    public static void doNothing3() {}

    public static void doNothing4() {}
}
