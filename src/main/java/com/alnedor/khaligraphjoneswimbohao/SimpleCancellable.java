/*
 * Holds one volatile flag. Once cancel has run, every later isCancelled on any thread returns
 * true, and nothing resets it.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * Cancellable holding one flag, set on one thread and read by the worker on another.
 */
public class SimpleCancellable implements Cancellable {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
