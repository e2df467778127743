/*
 * Lets a run loop stop by polling isInterrupted(), however the interrupt reached it.
 */
package com.telvatix.xtherm.hti103.base;

/**
 * A Thread whose interrupt is remembered: isInterrupted() keeps reporting it even after wait()
 * has thrown InterruptedException and cleared Thread's own flag.
 */
public class BaseThread extends Thread {
    private volatile boolean interrupted = false;

    @Override
    public void interrupt() {
        // Set before super.interrupt(), so a woken thread already sees it; nothing ever clears it.
        interrupted = true;
        super.interrupt();
    }

    @Override
    public boolean isInterrupted() {
        return interrupted || super.isInterrupted();
    }
}
