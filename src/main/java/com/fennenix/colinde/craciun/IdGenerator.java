package com.fennenix.colinde.craciun;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two pending downloads never replace each
 * other's intent. They start above the fixed codes the screens use (1 to 3 and 50).
 */
public final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private IdGenerator() {
	}

	public static int next() {
		// Atomic, so callers on different threads never get the same code. The counter restarts at
		// 1000 in each new process.
		return NEXT.getAndIncrement();
	}
}
