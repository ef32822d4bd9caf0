package jp.ne.talsalin.mail.draft;

/** Sends the working message as SMS on a worker thread (the name is historical). */
class DraftSaveTask implements Runnable {
    private final WorkingMessage message;

    /**
     * Holds the message until run. The task sends; it saves nothing.
     */
    DraftSaveTask(WorkingMessage message) {
        this.message = message;
    }

    @Override
    public void run() {
        message.sendAsSms();
    }
}
