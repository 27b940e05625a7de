package com.wellevex.judikacintakarenacinta;

/**
 * Receives the tags that AssetMetadataTask or HtmlMetadataTask read, once, on the main thread.
 */
interface MetadataCallback {
    /** trackInfo is null when the file could not be read. */
    void onMetadataLoaded(TrackInfo trackInfo);
}
