/*
 * Builds a tree of backup file sections: each node knows its parent and keeps children and entries
 * in insertion order, keyed by integer. addChild keys a child by its own id while putChild takes
 * any key; reusing a key replaces the earlier child but keeps its original position. The getters
 * return the live maps, and a node may also carry one parsed MimeMessage.
 */
package jp.ne.talsalin.mail.restore;

import java.util.LinkedHashMap;
import java.util.Map;

import mailstore.core.mime.store.MimeMessage;

/**
 * A section of a backup file (VMSG, VCARD, VENV, VBODY, settings or folder) with its entries and sub-sections.
 */
public class FolderNode {
    private final FolderNode parent;
    private final int id;
    private final Map<Integer, FolderNode> children = new LinkedHashMap<Integer, FolderNode>();
    private final Map<Integer, FolderEntry> entries = new LinkedHashMap<Integer, FolderEntry>();
    private MimeMessage item;

    public FolderNode(FolderNode parent, int id) {
        this.parent = parent;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public FolderNode getParent() {
        return parent;
    }

    public void addChild(FolderNode child) {
        children.put(child.getId(), child);
    }

    public void putChild(int key, FolderNode child) {
        children.put(key, child);
    }

    public Map<Integer, FolderNode> getChildren() {
        return children;
    }

    public void putEntry(int key, FolderEntry entry) {
        entries.put(key, entry);
    }

    public Map<Integer, FolderEntry> getEntries() {
        return entries;
    }

    public MimeMessage getItem() {
        return item;
    }

    public void setItem(MimeMessage item) {
        this.item = item;
    }
}
