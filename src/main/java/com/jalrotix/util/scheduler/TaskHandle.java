/*
 * Cancellation callback for scheduled work; noop returns one shared handle that does nothing.
 */
package com.jalrotix.util.scheduler;

@FunctionalInterface
public interface TaskHandle {
    void cancel();

    static TaskHandle noop() {
        return NO_OP;
    }

    TaskHandle NO_OP = () -> {};
}
