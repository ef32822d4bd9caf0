package jp.ne.talsalin.mail.ui;

import android.view.View;

/**
 * OnClickListener to use with LinkOption elements.
 */
class LinkOptionClickListener implements View.OnClickListener {

    final LinkOption option;

    final LinkOptionAdapter adapter;

    LinkOptionClickListener(LinkOptionAdapter adapter, LinkOption option) {
        this.option = option;
        this.adapter = adapter;
    }

    /**
     * The option's action always runs before the listener is told. The listener is read at click
     * time, so setting it later still takes effect.
     */
    public void onClick(View v) {
        // Run one of the link options
        option.action.run();

        // Notify the Adapter's listener, if any
        if (this.adapter.listener != null) {
            this.adapter.listener.onOptionSelected();
        }
    }

}
