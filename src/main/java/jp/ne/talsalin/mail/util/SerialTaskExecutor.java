/*
 * Runs posted tasks one at a time on a single-thread executor. Each post pushes onto the shared
 * stack and queues one runner pass, which pops the newest task, so waiting tasks run last-in
 * first-out.
 */
package jp.ne.talsalin.mail.util;

import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class SerialTaskExecutor {

    private final Runnable runner = new SerialTaskRunnable(this);
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    final Stack pending = new Stack();

    public void post(Runnable task) {
        synchronized(pending) {
            pending.push(task);
        }
        executor.execute(runner);
    }
}
