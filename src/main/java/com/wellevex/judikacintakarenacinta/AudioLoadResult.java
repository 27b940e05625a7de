/*
 * Holds the seven values of a live stream server's status page, all fixed at construction, for the
 * screens to show listener counts, bitrate and the current song. AudioLoader builds one from a
 * parsed page, or hands over the shared empty() when the fetch or parse fails.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * The status of a live stream's server, as its /7.html page gives it. empty() is one shared
 * instance that the screens compare by identity to mean "no status".
 */
final class AudioLoadResult {
    /**
     * All counts are zero and the title is an empty string, which keeps getStreamTitle non-null
     * even when there is no status.
     */
    private static final AudioLoadResult EMPTY = new AudioLoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    AudioLoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static AudioLoadResult empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    String getStreamTitle() {
        return streamTitle;
    }
}
