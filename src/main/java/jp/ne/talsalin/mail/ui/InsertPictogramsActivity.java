package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.talsalin.mail.R;

/**
 * Picks pictograms (built-in characters) and deco pictures (files of the pictogram folders).
 * Result: "pictogram_text"; for pictures also "pictogram_files" and "pictogram_keys"
 * (the positions in the text where each picture goes).
 */
public class InsertPictogramsActivity extends Activity implements ListCallback {
    private EditText preview;
    private final List items = new ArrayList();
    private final PictogramAdapter adapter = new PictogramAdapter();
    private ListLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        preview = new EditText(this);
        String text = getIntent().getStringExtra("pictogram_text");
        if (text != null) {
            preview.setText(text);
        }
        root.addView(preview);

        HorizontalScrollView tabScroller = new HorizontalScrollView(this);
        LinearLayout tabs = new LinearLayout(this);
        tabScroller.addView(tabs);
        root.addView(tabScroller);
        addTab(tabs, getString(R.string.button_pictogram), -1);
        addTab(tabs, getString(R.string.recent_used_pictograms), 0);
        for (int i = 1; i < 10; i++) {
            addTab(tabs, String.valueOf(i), i);
        }

        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                insertItem(items.get(position));
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(ok);
        buttons.addView(cancel);
        root.addView(buttons);
        setContentView(root);
        showFolder(-1);
    }

    private void addTab(LinearLayout tabs, String label, final int index) {
        Button tab = new Button(this);
        tab.setText(label);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolder(index);
            }
        });
        tabs.addView(tab);
    }

    /** -1 shows the built-in pictograms; 0 the recently used pictures; 1..9 a picture folder. */
    private void showFolder(int index) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        items.clear();
        if (index < 0) {
            items.addAll(AssetFileChecker.getPictogramIds().keySet());
        } else {
            loadTask = new ListLoadTask(this, this, 0);
            loadTask.execute(Integer.valueOf(index));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResultsReady(List results) {
        items.clear();
        items.addAll(results);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadComplete() {
        loadTask = null;
    }

    private void insertItem(Object item) {
        Editable text = preview.getText();
        int at = Math.max(0, preview.getSelectionStart());
        if (item instanceof String) {
            text.insert(at, (String) item);
        } else if (item instanceof Map && ((Map) item).get("text") != null) {
            String path = ((Map) item).get("text").toString();
            text.insert(at, "\u007f");
            Drawable d = Drawable.createFromPath(path);
            if (d != null) {
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                text.setSpan(new ImageSpan(d), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setSpan(new Annotation("path", path), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void finishWithResult() {
        Editable text = preview.getText();
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<Integer> keys = new ArrayList<Integer>();
        for (Annotation a : text.getSpans(0, text.length(), Annotation.class)) {
            if ("path".equals(a.getKey())) {
                files.add(a.getValue());
                keys.add(Integer.valueOf(text.getSpanStart(a)));
            }
        }
        Intent data = new Intent();
        data.putExtra("pictogram_text", text.toString());
        data.putStringArrayListExtra("pictogram_files", files);
        data.putIntegerArrayListExtra("pictogram_keys", keys);
        setResult(RESULT_OK, data);
        finish();
    }

    private class PictogramAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView
                    : new ImageView(InsertPictogramsActivity.this);
            Object item = items.get(position);
            if (item instanceof String) {
                view.setImageResource(((Integer) AssetFileChecker.getPictogramIds().get(item)).intValue());
            } else if (item instanceof Map && ((Map) item).get("text") != null) {
                view.setImageDrawable(Drawable.createFromPath(((Map) item).get("text").toString()));
            } else {
                view.setImageDrawable(null);
            }
            return view;
        }
    }
}
