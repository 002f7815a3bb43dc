/*
 * Hands out increasing int request codes from one atomic counter that all threads share without
 * locking.
 */
package com.galbetra.FrasesDeLluvia;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes: each call gives a new one, so two PendingIntents never match. */
public final class RequestCodes {

    /**
     * Starts at 0, so the first code handed out is 1.
     */
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
