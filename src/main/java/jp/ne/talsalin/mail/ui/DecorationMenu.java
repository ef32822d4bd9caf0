/*
 * Builds a horizontal decoration toolbar: arrow buttons at both ends around a scroll view whose
 * inner row holds the style buttons, undo and redo, delete and close. Style buttons open grid
 * popups through togglePopup, which creates each dialog on first use and returns it so the caller
 * stores it back in its field; if the field is not kept, a new dialog is built on every press.
 * closeOtherPopups and dismissPopups hide the stored popups, and dialogShowing tracks whether a
 * popup opened by togglePopup is up. Toolbar commands and font sizes reach the outside only
 * through ButtonActions and the DecorationListener it forwards to.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jp.ne.talsalin.mail.R;

/** Decoration toolbar of the composer; each style opens a popup grid of choices. */
public class DecorationMenu extends LinearLayout {
    /**
     * Receiver of every toolbar command; while it is null, ButtonActions drops the clicks.
     */
    DecorationListener listener;
    /** The undo / redo / delete-decoration / らくデコ buttons and the font size grid. */
    final ButtonActions decorationListener = new ButtonActions();
    HorizontalScrollView scrollView;
    Dialog fontSizePopup;
    Dialog textColorPopup;
    Dialog borderColorPopup;
    Dialog alignmentPopup;
    Dialog blinkPopup;
    Dialog marqueePopup;
    Dialog backgroundColorPopup;
    Dialog sizeDialog;
    /**
     * Set when togglePopup shows a popup and cleared when it hides one or dismissPopups runs;
     * closeOtherPopups alone leaves it unchanged.
     */
    boolean dialogShowing;
    View firstStyleButton;
    View secondStyleButton;

    public DecorationMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        addButton(this, "<", new ScrollLeftClickListener(this));
        scrollView = new HorizontalScrollView(context);
        // Zero width with weight 1 lets the scroll view take whatever space the two arrow buttons
        // leave.
        addView(scrollView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout buttons = new LinearLayout(context);
        scrollView.addView(buttons);
        addButton(this, ">", new ScrollRightClickListener(this));
        addButton(buttons, "サイズ", new FontSizeToggleClickListener(this));
        addButton(buttons, "文字色", new AlignmentToggleClickListener(this));
        addButton(buttons, "ライン", new BlinkToggleClickListener(this));
        addButton(buttons, "配置", new MarqueeToggleClickListener(this));
        addButton(buttons, "点滅", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every open popup, this one included, is hidden before toggling, so at most one
                // grid ends up visible.
                closeOtherPopups();
                blinkPopup = togglePopup(blinkPopup, 5);
            }
        });
        addButton(buttons, "スクロール", new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOtherPopups();
                marqueePopup = togglePopup(marqueePopup, 6);
            }
        });
        addButton(buttons, "背景色", new ColorToggleClickListener(this));
        firstStyleButton = addButton(buttons, "元に戻す", new DecorationMenuActionOneListener(this));
        secondStyleButton = addButton(buttons, "やり直し", new DecorationMenuActionTwoListener(this));
        // Undo and redo start disabled; their references are kept in fields so their state can be
        // changed.
        firstStyleButton.setEnabled(false);
        secondStyleButton.setEnabled(false);
        addButton(buttons, "装飾削除", new DecorationMenuActionThreeListener(this));
        addButton(buttons, "らくデコ", new DecorationMenuActionFourListener(this));
        // Built with a null label and then given its text from the string resource.
        Button close = addButton(buttons, null, new DecorationCloseClickListener(this));
        close.setText(R.string.button_close);
    }

    private Button addButton(LinearLayout parent, String label, OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(onClick);
        parent.addView(button);
        return button;
    }

    /** Shows the popup of the given style type (creating it on first use), or hides it when showing. */
    Dialog togglePopup(Dialog popup, int type) {
        // Hiding rather than dismissing keeps the dialog and its grid, so the next toggle can show
        // it again without rebuilding.
        if (popup != null && popup.isShowing()) {
            popup.hide();
            dialogShowing = false;
            return popup;
        }
        if (popup == null) {
            popup = new Dialog(getContext());
            GridView grid = new GridView(getContext());
            // Types 1, 4, 5 and 6 get three columns; every other type, handled below as a colour
            // palette, gets five.
            grid.setNumColumns(type == 1 || type == 4 || type == 5 || type == 6 ? 3 : 5);
            DecorationMenuAdapter adapter = new DecorationMenuAdapter(getContext(), type);
            grid.setAdapter(adapter);
            AdapterView.OnItemClickListener itemListener;
            switch (type) {
            case 1:
                itemListener = new DecorationMenuItemClickListener(this, adapter);
                // The size popup is also recorded in sizeDialog.
                sizeDialog = popup;
                break;
            case 4:
                itemListener = new DecorationAlignmentClickListener(this);
                break;
            case 5:
                itemListener = new DecorationBlinkClickListener(this);
                break;
            case 6:
                itemListener = new DecorationMarqueeClickListener(this);
                break;
            default:
                itemListener = new DecorationColorClickListener(this, type);
                break;
            }
            grid.setOnItemClickListener(itemListener);
            popup.setContentView(grid);
            // Cancelling a popup, for example with the back key, goes to
            // DecorationMenuCancelListener.
            popup.setOnCancelListener(new DecorationMenuCancelListener(this));
        }
        popup.show();
        dialogShowing = true;
        return popup;
    }

    void closeOtherPopups() {
        // Only these seven fields are checked; a popup not stored in one of them stays visible.
        Dialog[] popups = { fontSizePopup, textColorPopup, borderColorPopup, alignmentPopup,
                blinkPopup, marqueePopup, backgroundColorPopup };
        for (Dialog popup : popups) {
            if (popup != null && popup.isShowing()) {
                popup.hide();
            }
        }
    }

    void dismissPopups() {
        closeOtherPopups();
        dialogShowing = false;
    }

    void prepareColorChange() {
        dismissPopups();
    }

    /** Hands the toolbar buttons on to the {@link DecorationListener}. */
    final class ButtonActions {
        /**
         * Each method forwards only when a listener is set: the first button to onUndo, the second
         * to onRedo, the third to onDeleteDecoration, the fourth to onDismiss, and a size choice
         * to setFontSize.
         */
        void onFirstButtonClick() {
            if (listener != null) {
                listener.onUndo();
            }
        }

        void onSecondButtonClick() {
            if (listener != null) {
                listener.onRedo();
            }
        }

        void onThirdButtonClick() {
            if (listener != null) {
                listener.onDeleteDecoration();
            }
        }

        void onFourthButtonClick() {
            if (listener != null) {
                listener.onDismiss();
            }
        }

        void onSizeSelected(int size) {
            if (listener != null) {
                listener.setFontSize(size);
            }
        }
    }
}
