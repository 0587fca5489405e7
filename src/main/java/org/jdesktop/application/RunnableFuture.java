package org.jdesktop.application;

import java.util.concurrent.Future;

/**
 * A Future that can be run.
 */
public interface RunnableFuture<V> extends Runnable, Future<V> {
    /**
     * Redeclared from Runnable; it takes no arguments and throws no checked exceptions.
     */
    @Override
    void run();
}
