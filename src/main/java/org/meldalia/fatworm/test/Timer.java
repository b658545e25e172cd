/*
 * Accumulates wall-clock milliseconds over running intervals; start resets the total, pause and
 * resume bracket the counted time, and getTime includes the current interval without stopping the
 * clock.
 */
package org.meldalia.fatworm.test;

public class Timer {
    private long lastTimePoint;
    private long totalTime;
    private boolean running;

    public void start() {
        running = true;
        totalTime = 0;
        lastTimePoint = System.currentTimeMillis();
    }

    public void pause() {
        if (running) {
            totalTime += System.currentTimeMillis() - lastTimePoint;
            running = false;
        }
    }

    public void resume() {
        if (!running) {
            lastTimePoint = System.currentTimeMillis();
            running = true;
        }
    }

    public long getTime() {
        if (running) {
            // Pausing then resuming adds the running interval to totalTime and restarts it from
            // now.
            pause();
            resume();
        }
        return totalTime;
    }
}
