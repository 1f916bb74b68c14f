package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop().
 */
final class BlinkHelper {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500L);
        }
    };

    BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Does nothing while already running, so ticks are never scheduled twice. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, 500L);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
