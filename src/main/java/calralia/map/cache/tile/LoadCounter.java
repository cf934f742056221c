/*
 * Thread-safe count of tiles queued for loading. Each change happens under one monitor, and the
 * count is idle only when it is exactly zero.
 */
package calralia.map.cache.tile;

/**
 * Counts number of tiles being processed
 */
public class LoadCounter {

    private Boolean lock = Boolean.TRUE;
    private int pending = 0;

    public void increment() {
        synchronized (lock) {
            pending += 1;
            lock.notifyAll();
        }
    }

    public void decrement() {
        synchronized (lock) {
            pending -= 1;
            lock.notifyAll();
        }
    }

    public boolean isIdle() {
        boolean state;
        synchronized (lock) {
            // More decrements than increments leave a negative count, which is not idle.
            state = pending == 0;
            lock.notifyAll();
        }
        return state;
    }
}
