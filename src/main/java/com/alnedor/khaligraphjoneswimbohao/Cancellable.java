/*
 * Cancellation is cooperative: a worker stops only where it polls isCancelled.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * A cancel request that a worker polls while it runs.
 */
public interface Cancellable {

    void cancel();

    boolean isCancelled();
}
