package jp.ne.talsalin.mail.simpleui;

import jp.ne.talsalin.mail.ui.ViewMessageActivity;

/**
 * シンプル版
 */
public class SimpleViewMessageActivity extends ViewMessageActivity {
}
