/*
 * Runs Runnables one at a time on a single worker thread that the constructor starts, using the
 * class's Stack storage as the queue. Pushing a task wakes the worker, which pops the most
 * recently pushed task, so tasks run last-in first-out.
 */
package com.ralralor.copyevents;

import android.util.Log;

import java.util.EmptyStackException;
import java.util.Stack;

public class BackgroundTaskQueue extends Stack {

    private Thread workerThread = new Thread() {
        @Override
        public void run() {
            Log.i("CopyCalendarEvents", "*** Entered thread.");

            Runnable runnable;

            while (!isInterrupted()) {
                // Here this is the worker thread itself, the same object pushAndNotify notifies.
                // The worker waits only while the stack is empty, so a push made before the wait
                // or while a task runs is not missed, and each pass pops one task.
                synchronized (this) {
                    try {
                        while (isEmpty()) {
                            wait();
                        }
                        runnable = null;
                        try {
                            runnable = (Runnable) pop();
                        } catch (EmptyStackException ignore) {
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during wait ends the loop and the thread.
                        break;
                    }
                }

                if (runnable != null) {
                    try {
                        // Errors thrown by a task are logged, so the worker keeps running.
                        runnable.run();
                    } catch (Throwable t) {
                        Log.w("CopyCalendarEvents", t);
                    }
                }
            }

            Log.i("CopyCalendarEvents", "*** Exited thread.");
        }
    };

    public BackgroundTaskQueue() {
        workerThread.start();
    }

    @Override
    public Object push(Object object) {
        // Routes a plain push() through pushAndNotify so it also wakes the worker. A non-Runnable
        // argument fails the cast.
        return pushAndNotify((Runnable) object);
    }

    public Runnable pushAndNotify(Runnable task) {
        Runnable result = (Runnable) super.push(task);
        synchronized (workerThread) {
            workerThread.notify();
        }
        return result;
    }
}
