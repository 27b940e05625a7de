/*
 * STREAM is the only value, and the default PodcastPreferences returns when nothing is stored.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * How podcast tracks are played.
 */
public enum StreamMode {
	STREAM
}
