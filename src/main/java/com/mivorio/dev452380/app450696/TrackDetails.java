/*
 * Mutable tag holder that TagInfoTask fills on its background thread.
 */
package com.mivorio.dev452380.app450696;

/** A track's tags; each is null when the file has none. */
final class TrackDetails {
	String title;
	String artist;
	String album;
	String year;
}
