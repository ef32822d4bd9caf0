package jp.ne.talsalin.mail.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;

/**
 * Shows the application name and version.
 */
public class ViewAboutActivity extends CustomDialogActivity {

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.view_about_activity, null);
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_about);
        try {
            ((TextView) findViewById(R.id.about_version)).setText(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
        }
    }

}
