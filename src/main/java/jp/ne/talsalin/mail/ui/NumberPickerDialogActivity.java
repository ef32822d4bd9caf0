/*
 * Lets the user pick an integer within a range given by the "min_number" and "max_number" extras,
 * which default to the MailConfig limits, starting from "init_number". The value is returned as
 * "result_number_value" with RESULT_OK. The layout, icon, colours and title handling are supplied
 * through the CustomDialogActivity hooks createContentView, initDrawables, initColors and
 * requestTitleWindow. The increase and decrease buttons move the value by one within the range,
 * and a typed value is range-checked only when it is set. Text that does not parse as an integer
 * makes every button do nothing. Because onStop finishes the activity, leaving the dialog ends it
 * without a result.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class NumberPickerDialogActivity extends CustomDialogActivity {

    private EditText mEditNumber;
    /**
     * mMaxNumber and mMinNumber are inclusive bounds, read once in loadTaskSettings and used by
     * every button handler.
     */
    private int mMaxNumber;
    private int mMinNumber;

    private void loadTaskSettings() {
        mEditNumber = (EditText) findViewById(R.id.edit_number);

        final Intent intent = getIntent();
        mMaxNumber = intent.getIntExtra("max_number", MailConfig.getMaxMessageLimit());
        mMinNumber = intent.getIntExtra("min_number", MailConfig.getMinMessageLimit());
        int initNumber = intent.getIntExtra("init_number", MailConfig.getDefaultMessageLimit());
        // An out-of-range start value is replaced by the configured default. For example, with min
        // 1, max 100 and init 0, the field shows MailConfig.getDefaultMessageLimit().
        if (initNumber < mMinNumber || initNumber > mMaxNumber) {
            // init number is illegal value, set default value.
            initNumber = MailConfig.getDefaultMessageLimit();
        }
        mEditNumber.setText(String.valueOf(initNumber));
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.number_picker_layout, null);
    }

    @Override
    protected void initDrawables() {
        ImageView iconImageView = (ImageView) findViewById(R.id.dialog_icon_number_picker);
        iconImageView.setImageDrawable(SkinResourceManager.getDrawable("ic_dialog_menu_generic",
                isSimpleMode()));
    }

    public void decrease(View view) {

        try {
            int number = Integer.parseInt(mEditNumber.getText().toString());
            // The value stops at the minimum. For example, with min 1, "5" becomes "4", but "1"
            // stays and a range toast is shown.
            if (number > mMinNumber) {
                mEditNumber.setText(String.valueOf(number - 1));
            } else {
                Toast.makeText(NumberPickerDialogActivity.this, getString(R.string.number_range,
                        MailConfig.getMinMessageLimit(), MailConfig.getMaxMessageLimit()),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            // do nothing
        }
    }

    @Override
    protected void initColors() {

        // set dialog title color
        TextView title = (TextView) findViewById(R.id.dialog_title);
        title.setTextColor(SkinResourceManager.getColor("mail_limit_dialog_title", isSimpleMode()));

        View side = findViewById(R.id.divide_view);
        side.setBackgroundColor(SkinResourceManager.getColor("mail_limit_dialog_divide_color",
                isSimpleMode()));

        Button increase_button = (Button) findViewById(R.id.btn_increase);
        increase_button.setTextColor(SkinResourceManager.getColorStateList(
                "mail_limit_dialog_button_text_color", isSimpleMode()));

        Button decrease_button = (Button) findViewById(R.id.btn_decrease);
        decrease_button.setTextColor(SkinResourceManager.getColorStateList(
                "mail_limit_dialog_button_text_color", isSimpleMode()));

    }

    @Override
    protected void requestTitleWindow() {
        //hide platform title, we are going to use a custom one
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void increase(View view) {

        try {
            int number = Integer.parseInt(mEditNumber.getText().toString());
            // The value stops at the maximum. For example, with max 100, "99" becomes "100", and
            // pressing again shows the range toast.
            if (number < mMaxNumber) {
                mEditNumber.setText(String.valueOf(number + 1));
            } else {
                Toast.makeText(NumberPickerDialogActivity.this, getString(R.string.number_range,
                        MailConfig.getMinMessageLimit(), MailConfig.getMaxMessageLimit()),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            // do nothing
        }
    }

    public void onCancel(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadTaskSettings();
    }

    public void onSet(View view) {

        try {
            int number = Integer.parseInt(mEditNumber.getText().toString());
            // The value has to be checked again because the user can type any number into the
            // field. For example, with the range 1 to 100, typing "250" shows the toast and keeps
            // the dialog open.
            if (number < mMinNumber || number > mMaxNumber) {
                Toast.makeText(NumberPickerDialogActivity.this, getString(R.string.number_range,
                        MailConfig.getMinMessageLimit(), MailConfig.getMaxMessageLimit()),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Intent data = new Intent();
            // The caller reads the chosen number from this extra after a RESULT_OK result.
            data.putExtra("result_number_value", number);
            setResult(RESULT_OK, data);
            finish();
        } catch (NumberFormatException e) {
            // do nothing
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing in onStop means the picker never stays in the back stack once it is hidden.
        finish();
    }
}
