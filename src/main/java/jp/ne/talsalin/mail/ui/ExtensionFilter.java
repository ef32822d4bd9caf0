package jp.ne.talsalin.mail.ui;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFilter implements FilenameFilter {
    final PreferenceCommonActivity activity;

    private final String extension;

    ExtensionFilter(PreferenceCommonActivity activity, String extension) {
        this.activity = activity;
        this.extension = extension;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(extension);
    }
}
