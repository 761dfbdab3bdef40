package com.mivorio.dev452380.app450696;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call, so no two intents replace each other. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		// Uses an atomic increment, so concurrent callers never get the same code; the first call
		// returns 1001.
		return last.incrementAndGet();
	}
}
