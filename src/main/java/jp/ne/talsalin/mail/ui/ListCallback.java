package jp.ne.talsalin.mail.ui;

import java.util.List;

/** Receives the pictogram lists loaded by {@link ListLoadTask}. */
interface ListCallback {
    /**
     * Raw List; ListLoadTask decides the element type.
     */
    void onResultsReady(List results);

    void onLoadComplete();
}
