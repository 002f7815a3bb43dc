/*
 * Repeats a task on the main thread's Handler every 500 ms between start() and stop(). The task
 * first runs one interval after start(), and each run posts the next one, so the chain ends only
 * when stop() removes the pending post.
 */
package com.galbetra.FrasesDeLluvia;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable every half second on the main thread, from start() until stop(). */
public final class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * This flag keeps a second start() from posting a second, parallel chain. Only stop() clears
     * it.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
