/*
 * Holds one parsed property: its name, a map of parameters and its value lines in order. A
 * repeated parameter key keeps the last value, and getLines returns the live list, so changes made
 * through it show up here.
 */
package jp.ne.talsalin.mail.restore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One property line of a backup file: its name, {@code ;key=value} parameters and values.
 */
public class FolderEntry {
    private final String name;
    private final HashMap<String, String> attributes = new HashMap<String, String>();
    private final ArrayList<String> lines = new ArrayList<String>();

    public FolderEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void addLine(String line) {
        lines.add(line);
    }

    public void clearLines() {
        lines.clear();
    }

    public ArrayList<String> getLines() {
        return lines;
    }
}
