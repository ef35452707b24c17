/*
 * Declares one callback that receives a boolean running flag.
 */
package com.tutk.mediasdk.custom.manager;

public interface CustomScheduleListener {
    void onRunningTask(boolean isRunning);
}
