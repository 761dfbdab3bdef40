/*
 * Parses a stream server's status page into immutable listener counts, a bitrate and a song title.
 * parse gives null for a malformed page, and empty() returns one shared all-zero instance.
 */
package com.mivorio.dev452380.app450696;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTCAST server's status as its /7.html page gives it: the page body holds
 * "current,status,peak,max,unique,bitrate,title".
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
	/**
	 * Non-greedy with DOTALL, so it takes the first body's content even across line breaks; being
	 * case-insensitive, it matches <BODY> too.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	final int currentListeners;
	/** 0 when the stream's source is offline. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** kbit/s */
	final int bitrate;
	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no status" value; callers compare with ==. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song now playing, "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}

	/** The status in a 7.html page, or null when the page holds none. */
	static ShoutcastInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas inside the title: "3,1,9,50,7,128,A, B" gives a title of "A,
		// B".
		String[] values = (body.find() ? body.group(1) : page).trim().split(",", 7);
		if (values.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Each of the first six pieces is trimmed; a non-number or a value past int range
				// throws, and the page yields null.
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values.length > 6 ? values[6] : "");
	}
}
