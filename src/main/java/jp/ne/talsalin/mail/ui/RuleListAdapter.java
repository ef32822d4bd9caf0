/*
 * In-memory editor for a list of rules backed by RuleManager. Rows are loaded from a cursor, added
 * and removed in memory, and written back only when save is called. A rule id of -1 marks a rule
 * not yet stored. Removing a stored rule records it in removedRules so save can delete it, while
 * removing an unstored one just drops it. Every change calls the optional change listener, then
 * redraws the list.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.rule.RuleItem;
import jp.ne.talsalin.mail.rule.RuleManager;

public class RuleListAdapter extends BaseAdapter {
    private ArrayList rules;
    /**
     * Stored rules removed since loading, waiting for deletion in save.
     */
    private ArrayList removedRules;
    Context context;
    private RuleManager ruleManager;
    private OnDataChangedListener changeListener;

    public RuleListAdapter(Context context) {
        this.context = context;
        this.ruleManager = RuleManager.getInstance(this.context);
        this.removedRules = new ArrayList();
        this.rules = new ArrayList();
    }

    private void refresh() {
        if (changeListener != null) {
            changeListener.onDataChanged();
        }
        notifyDataSetChanged();
    }

    /**
     * ArrayList.remove throws for a position outside the list; positions come from the delete
     * button tags set in getView.
     */
    public void removeRule(int position) {
        RuleItem item = (RuleItem) rules.remove(position);
        if (item != null && item.getId() != -1) {
            removedRules.add(item);
        }
        refresh();
    }

    /**
     * Appends one rule per cursor row without clearing earlier rules; the caller keeps ownership
     * of the cursor. A null cursor changes nothing and skips the refresh.
     */
    public void loadRules(Cursor c) {
        if (c != null) {
            while (c.moveToNext()) {
                RuleItem rule = RuleManager.getInstance(context).createRule(c);
                rules.add(rule);
            }

            refresh();
        }
    }

    public void setChangeListener(OnDataChangedListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Caps the list at 20 rules, counting loaded rules and rules added since.
     */
    public boolean canAddRule() {
        return getCount() < 20;
    }

    public void addRule(RuleItem rule) {
        if (rule != null) {
            this.rules.add(rule);
            refresh();
        }
    }

    /**
     * Deletes the removed stored rules first, then inserts only rules whose id is still -1; rules
     * that already have an id are not written again.
     */
    public void save() {
        for (Iterator iterator = removedRules.iterator(); iterator.hasNext();) {
            RuleItem rule = (RuleItem) iterator.next();
            ruleManager.removeRule(rule);
        }

        for (Iterator iterator = this.rules.iterator(); iterator.hasNext();) {
            RuleItem rule = (RuleItem) iterator.next();
            if (rule.getId() == -1) {
                ruleManager.addRule(rule);
            }
        }
    }

    @Override
    public int getCount() {
        return this.rules.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rules.get(position);
    }

    /**
     * The position serves as the id, so ids shift when earlier rows are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows get skin colours and a delete button wired to a DeleteRuleClickListener. The
        // button is stored as the row's tag so recycled rows can reach it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.rule_list_item, null);
            TextView content = (TextView) convertView
                    .findViewById(R.id.rule_content);
            content.setTextColor(SkinResourceManager.getColor(
                    "rule_list_item_content_text_color").intValue());

            Button deleteRuleBtn = (Button) convertView
                    .findViewById(R.id.delete_rule);
            deleteRuleBtn.setBackgroundDrawable(SkinResourceManager
                    .getDrawable("btn_sendmail_delete"));
            deleteRuleBtn
                    .setOnClickListener((new DeleteRuleClickListener(this)));

            convertView.setTag(deleteRuleBtn);
        }
        Button deleteRuleBtn = (Button) convertView.getTag();
        // Refreshed on every bind because a recycled row may now show another position;
        // DeleteConfirmListener reads this tag.
        deleteRuleBtn.setTag(Integer.valueOf(position));

        RuleItem rule = (RuleItem) rules.get(position);
        // The rule fills in the row's content itself.
        rule.bindView(convertView);
        return convertView;
    }
}
