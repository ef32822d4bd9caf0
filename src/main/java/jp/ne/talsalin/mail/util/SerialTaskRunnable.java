/*
 * One worker pass pops the newest pending task under the stack's lock, then runs it outside the
 * lock, so post does not wait for a running task.
 */
package jp.ne.talsalin.mail.util;

class SerialTaskRunnable implements Runnable {

    final SerialTaskExecutor mExecutor;

    SerialTaskRunnable(SerialTaskExecutor executor) {
        mExecutor = executor;
    }

    @Override
    public void run() {
        Runnable task = null;
        synchronized(mExecutor.pending) {
            if(!mExecutor.pending.empty()) {
                task = (Runnable) mExecutor.pending.pop();
            }
        }
        if(task!=null) {
            task.run();
        }
    }

}
