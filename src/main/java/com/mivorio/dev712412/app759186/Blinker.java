package com.mivorio.dev712412.app759186;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). The audio screens
 * use it to blink the current time while playback is paused.
 */
public class Blinker
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
