/*
 * Holds one process-wide cache of folder rules read from the rules provider and uses it to route
 * incoming messages. The list is loaded lazily on first use after creation or reload(), and each
 * cursor row becomes a rule subclass chosen by its type column. addRule and removeRule write
 * through to the provider and patch the cache only when it is already loaded. Every public method
 * that touches the cache is synchronized, and the private loader relies on the caller holding that
 * lock.
 */
package jp.ne.talsalin.mail.rule;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.RuleContract;

/**
 * Keeps the folder rules of the Rules table and sorts incoming messages by them.
 */
public class RuleManager {
    public static final String[] columns = {
        "_id", "rule_recipients_name", "rule_recipients_address", "ruler_subject", "ruler_type", "ruler_folderId"
    };

    private static RuleManager instance;

    private final Context context;
    /** The cached rules; null until they are (re)loaded. */
    private ArrayList<RuleItem> rules;

    private RuleManager(Context context) {
        // The singleton keeps the application context, not the caller's, for as long as the
        // process lives.
        this.context = context.getApplicationContext();
    }

    public static synchronized RuleManager getInstance(Context context) {
        // Created on the first call; later calls ignore their context argument.
        if (instance == null) {
            instance = new RuleManager(context);
        }
        return instance;
    }

    /** Drops the cache; the rules are read again from the provider when next needed. */
    public synchronized void reload() {
        rules = null;
    }

    private ArrayList<RuleItem> loadedRules() {
        if (rules == null) {
            rules = new ArrayList<RuleItem>();
            // No selection or sort order is given, so rules arrive in the provider's default
            // order, which is also the order applyRules tries them.
            Cursor cursor = context.getContentResolver().query(RuleContract.rulesUri, columns, null, null, null);
            // A null cursor leaves an empty but non-null cache, so no new query happens until
            // reload() clears it.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        rules.add(createRule(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return rules;
    }

    public RuleItem createRule(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("ruler_folderId"));
        String address = cursor.getString(cursor.getColumnIndexOrThrow("rule_recipients_address"));
        // Type 1 gives a subject rule and 2 a domain rule; any other value falls back to a sender
        // rule, which is saved back as type 0.
        switch (cursor.getInt(cursor.getColumnIndexOrThrow("ruler_type"))) {
        case 1:
            return new SubjectRule(id, 1, folderId, cursor.getString(cursor.getColumnIndexOrThrow("ruler_subject")));
        case 2:
            return new DomainRule(id, folderId, address);
        default:
            return new SenderRule(id, 0, folderId, address);
        }
    }

    public synchronized void addRule(RuleItem rule) {
        Uri uri = context.getContentResolver().insert(RuleContract.rulesUri, rule.toContentValues());
        if (uri != null) {
            // The new row id is parsed from the returned URI; if insert returns null, the rule
            // keeps its old id and is not cached.
            rule.id = ContentUris.parseId(uri);
            // When the cache is not loaded yet, the next load reads the new row from the provider,
            // so adding it here too would list it twice.
            if (rules != null) {
                rules.add(rule);
            }
        }
    }

    public synchronized void removeRule(RuleItem rule) {
        context.getContentResolver().delete(ContentUris.withAppendedId(RuleContract.rulesUri, rule.id), null, null);
        if (rules != null) {
            for (Iterator<RuleItem> iterator = rules.iterator(); iterator.hasNext();) {
                // Matches by id rather than by identity, so passing a rule rebuilt from a cursor
                // also removes the cached copy.
                if (iterator.next().id == rule.id) {
                    iterator.remove();
                }
            }
        }
    }

    public synchronized int getRuleCount() {
        return loadedRules().size();
    }

    /** The rules of a folder. */
    public synchronized ArrayList getRules(long folderId) {
        ArrayList<RuleItem> result = new ArrayList<RuleItem>();
        for (RuleItem rule : loadedRules()) {
            if (rule.folderId == folderId) {
                result.add(rule);
            }
        }
        return result;
    }

    /** Moves an inbox message into the folder of the first rule it matches. */
    public synchronized void applyRules(MailMessage message) {
        // Only messages still at folder -1 are sorted; a message already placed elsewhere is left
        // as is.
        if (message.folderId != -1L) {
            return;
        }
        for (RuleItem rule : loadedRules()) {
            // The first match wins: with a subject rule for folder 5 listed before a sender rule
            // for folder 8, a message fitting both goes to folder 5.
            if (rule.matches(message)) {
                message.folderId = rule.folderId;
                return;
            }
        }
    }
}
