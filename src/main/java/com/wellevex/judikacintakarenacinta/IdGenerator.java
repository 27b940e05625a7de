/*
 * Hands out increasing ints from one shared AtomicInteger, so calls from any thread never get the
 * same value; the first call returns 1.
 */
package com.wellevex.judikacintakarenacinta;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a new request code on every call, so that no two PendingIntents share one.
 */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
