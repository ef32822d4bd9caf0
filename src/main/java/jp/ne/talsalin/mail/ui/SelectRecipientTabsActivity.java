/*
 * Lets the user pick mail recipients from three tabs (contacts, outgoing recent and incoming
 * recent) and returns the picked addresses to the caller. onCreate reads the intent extras, then
 * setupTabs restores the last used tab and wires the phonetic group buttons, and setupLists builds
 * one adapter per tab, each capped by the remaining recipient count. The adapters report back
 * through the update*EmptyState methods, which set the empty text, the bottom panel and the search
 * box for the current tab only. The static comparators order RecipientRow entries by phone number,
 * kana reading and character class, and sortRecipients combines a kana sort with a first-seen
 * grouping by name.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.RecentRecipientContract;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.ContactQueryFilter;
import jp.ne.talsalin.mail.util.PhoneUtils;

public class SelectRecipientTabsActivity extends CustomTitleActivity {

    /**
     * Static, so one instance serves every sortRecipients call across activity instances.
     */
    private static Comparator kanaComparator = new CompositeRecipientComparator();

    /**
     * 列3の値で比較する。null の値、PhoneUtils#isPhoneNumber を満たす値を先に並べる。
     *
     * @return より小さいときは負の値、等しいときは ０、より大きいときは正の値
     */
    static int compareSortKeyC(RecipientRow phoneEntry, RecipientRow displayEntry) {
        // Column 3 is compared as text via toString. If only the first value passes
        // PhoneUtils.isValidPhoneNumber, the result is -1 and that row sorts first, whatever the
        // plain text comparison would say.
        Object phoneName = phoneEntry.columns[3];
        Object displayName = displayEntry.columns[3];

        if (phoneName == null && displayName == null) {
            return 0;
        } else if (phoneName == null) {
            return -1;
        } else if (displayName == null) {
            return 1;
        } else if (PhoneUtils.isValidPhoneNumber(phoneName.toString()) && !PhoneUtils.isValidPhoneNumber(displayName.toString())) {
            return -1;
        } else if (!PhoneUtils.isValidPhoneNumber(phoneName.toString()) && PhoneUtils.isValidPhoneNumber(displayName.toString())) {
            return 1;
        } else if (PhoneUtils.isValidPhoneNumber(phoneName.toString()) && PhoneUtils.isValidPhoneNumber(displayName.toString())){
            // Two numbers that PhoneUtils treats as the same compare equal even when their strings
            // differ.
            if (PhoneUtils.isSamePhoneNumber(phoneName.toString(), displayName.toString())) {
                return 0;
            } else {
                return phoneName.toString().compareTo(displayName.toString());
            }
        }
        {
            // Neither value is a valid phone number here, so plain String.compareTo by UTF-16 code
            // unit decides.
            return phoneName.toString().compareTo(displayName.toString());
        }
    }

    /**
     * 列7の値と sortKey を一文字ずつ比較する。null の値は後ろに並べる。
     *
     * @return より小さいときは負の値、等しいときは ０、より大きいときは正の値
     */
    static int compareSortKeyA(RecipientRow phoneticEntry, RecipientRow displayEntry) {

        // Nulls in column 7 sort last, the opposite of compareSortKeyC, and two nulls tie without
        // looking at sortKey.
        Object phoneticName = phoneticEntry.columns[7];
        Object displayName = displayEntry.columns[7];


        if (phoneticName == null && displayName == null) {
            return 0;
        } else if (phoneticName == null) {
            return 1;
        } else if (displayName == null) {
            return -1;
        }

        // Two strings per row are used: sortKey supplies the class key character at each position
        // and the column 7 text supplies the original character at the same index. Both are read
        // with the same index, so sortKey must not be longer than the column 7 text or charAt
        // throws.
        String trimedPhoneticName = phoneticEntry.sortKey;
        String trimedDisplayname = displayEntry.sortKey;

        String orignalPhoneticName = phoneticName.toString();
        String originalDisplayName = displayName.toString();

        int len1 = trimedPhoneticName.length();
        int len2 = trimedDisplayname.length();
        int smallest = Math.min(len1, len2);
        // Holds one tie-break per position where the key characters match but the originals
        // differ; a new int array starts at zero, so untouched positions mean no difference.
        int result[] = new int[smallest];

        // Positions with equal original characters are skipped. A differing key character ends the
        // comparison at once through compareKanaWithVoicing; an equal key character only records a
        // tie-break via fillKanaOrder, which returns 0, so the scan goes on.
        for (int i = 0, j = 0; i < len1 && j < len2; i++, j++) {
            result[i] = 0;
            char n1 = trimedPhoneticName.charAt(i);
            char n2 = trimedDisplayname.charAt(j);
            char origin1 = orignalPhoneticName.charAt(i);
            char origin2 = originalDisplayName.charAt(j);

            if (origin1 != origin2) {
                int voidResult = compareKanaMark(result, i, n1, n2, origin1, origin2);
                if (voidResult != 0) {
                    return voidResult;
                }
            }
        }

        // Only when no key character differed does the earliest recorded tie-break decide, so a
        // key difference later in the string outranks an original-character difference earlier on.
        for (int i = 0; i < smallest; i++) {
            if (result[i] != 0) {
                return result[i];
            }
        }

        // Equal over the shared length: the longer key sorts first, e.g. len1 = 3 and len2 = 2
        // give 2 - 3 = -1.
        return len2 - len1;
    }

    /**
     * 列5の値と sortName を一文字ずつ比較する。compareSortKeyA と同様だが、その他の文字の順序が逆になる。
     *
     * @return より小さいときは負の値、等しいときは ０、より大きいときは正の値
     */
    static int compareSortKeyB(RecipientRow phoneticEntry, RecipientRow displayEntry) {

        // Same algorithm as compareSortKeyA over column 5 and sortName; only compareKanaReversed
        // differs, which moves characters outside the known classes to the front instead of the
        // back.
        Object phoneticName = phoneticEntry.columns[5];
        Object displayName = displayEntry.columns[5];

        if (phoneticName == null && displayName == null) {
            return 0;
        } else if (phoneticName == null) {
            return 1;
        } else if (displayName == null) {
            return -1;
        }

        String trimedPhoneticName = phoneticEntry.sortName;
        String trimedDisplayname = displayEntry.sortName;

        String orignalPhoneticName = phoneticName.toString();
        String originalDisplayName = displayName.toString();

        int len1 = trimedPhoneticName.length();
        int len2 = trimedDisplayname.length();
        int smallest = Math.min(len1, len2);
        int result[] = new int[smallest];

        for (int i = 0, j = 0; i < len1 && j < len2; i++, j++) {
            result[i] = 0;
            char n1 = trimedPhoneticName.charAt(i);
            char n2 = trimedDisplayname.charAt(j);
            char origin1 = orignalPhoneticName.charAt(i);
            char origin2 = originalDisplayName.charAt(j);

            if (origin1 != origin2) {
                int voidResult = compareKanaReversed(result, i, n1, n2, origin1, origin2);
                if (voidResult != 0) {
                    return voidResult;
                }
            }
        }

        for (int i = 0; i < smallest; i++) {
            if (result[i] != 0) {
                return result[i];
            }
        }

        // As in compareSortKeyA, the longer sortName sorts first when one is a prefix of the
        // other.
        return len2 - len1;

    }

    /*
     * kanaComparator で並べた後、名前の出現順にまとめ直す。
     */
    static void sortRecipients(RecipientRow[] currentRecipients, int recipientsNum) {
        // Only the first recipientsNum slots are sorted, so the array may be longer than its
        // filled part.
        Arrays.sort(currentRecipients, 0, recipientsNum, kanaComparator);
        sortByFirstSeen(currentRecipients, 0, recipientsNum);
    }

    /**
     * 範囲内の RecipientRow を、名前（列1）が最初に現れた順に並び替える。
     *
     * @param currentRecipients RecipientEntryの配列
     * @param start 範囲開始
     * @param end 範囲終了（この位置は含まない）
     */

    static void sortByFirstSeen(RecipientRow[] currentRecipients, int start, int end) {
        // Maps each distinct column 1 string to the index of its first appearance in the
        // kana-sorted range; e.g. names B, A, B, C give B=0, A=1, C=2. Column 1 must be non-null
        // for every row in the range, since toString is called on it.
        HashMap orderMap = new HashMap();
        int order = 0;
        for (int i = start; i < end; i++) {

            String key = currentRecipients[i].columns[1].toString();
            if (orderMap.get(key) == null) {
                orderMap.put(key, order++);
            }

        }

        // Arrays.sort on objects is stable, so rows that RecipientOrderComparator ranks equal keep
        // the order left by the kana sort.
        Arrays.sort(currentRecipients, start, end, new RecipientOrderComparator(
                orderMap));
    }

    /**
     * startsWithLetter が true のものを先に並べる。
     *
     * @return より小さいときは負の値、等しいときは ０、より大きいときは正の値
     */
    static int compareStartsWithLetter(RecipientRow phoneticEntry, RecipientRow displayEntry) {
        // Rows whose flag is true come first; equal flags return 0.
        if (phoneticEntry.startsWithLetter && !displayEntry.startsWithLetter) {
            return -1;
        }
        if (!phoneticEntry.startsWithLetter && displayEntry.startsWithLetter) {
            return 1;
        }
        return 0;
    }

    /*
     * 比較用の文字が異なれば文字種で比較し、同じなら元の文字を比較して result[i] に記録する。
     */
    private static int compareKanaMark(int[] result, int i, char n1, char n2, char t1, char t2) {
        // n1 and n2 are the class key characters, t1 and t2 the originals. A key difference
        // returns a nonzero order immediately; a key match stores a tie-break in result[i] and
        // returns 0.
        if (n1 != n2) {
            return compareKanaWithVoicing(false, n1, n2, t1, t2);
        } else {
            return fillKanaOrder(result, i, n1, t1, t2);
        }
    }

    /**
     * Same as compareKanaMark but passes reversed = true; compareSortKeyB uses it.
     */
    private static int compareKanaReversed(int[] result, int i, char n1, char n2, char t1, char t2) {
        if (n1 != n2) {
            return compareKanaWithVoicing(true, n1, n2, t1, t2);
        } else {
            return fillKanaOrder(result, i, n1, t1, t2);
        }
    }

    /*
     * 文字種の順序で比較する。reversed はその他の文字の並び位置だけを反転する。
     */
    private static int compareKanaWithVoicing(boolean reversed, char n1, char n2, char t1, char t2) {
        // Branches are checked top to bottom, so the earlier ones fix the class order: other
        // characters last (first when reversed), kana before non-kana, hiragana before katakana,
        // digits and letters before ASCII symbols.
        int result = -1;
        if (isOtherChar(n1) && !isOtherChar(n2)) {
            result = (reversed ? -1 : 1);
        } else if (isOtherChar(n2) && !isOtherChar(n1)) {
            result = (reversed ? 1 : -1);
        } else if ((isHiragana(n1) || isKatakana(n1)) && !(isHiragana(n2) || isKatakana(n2))) {
            result = -1;
        } else if ((isHiragana(n2) || isKatakana(n2)) && !(isHiragana(n1) || isKatakana(n1))) {
            result = 1;
        } else if (isHiragana(n1) && isKatakana(n2)) {
            result = -1;
        } else if (isHiragana(n2) && isKatakana(n1)) {
            result = 1;
        } else if (isAsciiSymbol(n1) && (isDigit(n2) || isLatinLetter(n2))) {
            result = 1;
        } else if (isAsciiSymbol(n2) && (isDigit(n1) || isLatinLetter(n1))) {
            result = -1;
        } else if (isHiragana(n1) && isHiragana(n2)) {
            // Same-class pairs fall back to code-unit difference, except katakana, which compares
            // the original characters so that ContactQueryFilter special characters go first.
            result = n1 - n2;
        } else if (isKatakana(n1) && isKatakana(n2)) {
            result = compareKanaChars(t1, t2);
        } else if (isLatinLetter(n1) && isLatinLetter(n2)) {
            result = n1 - n2;
        } else if (isDigit(n1) && isDigit(n2)) {
            result = n1 - n2;
        } else if (isAsciiSymbol(n1) && isAsciiSymbol(n2)) {
            result = n1 - n2;
        } else {
            // Pairs not matched above, such as a letter against a digit, use reversed code order:
            // 'A' (0x41) against '1' (0x31) gives 0x31 - 0x41 = -16, so the letter sorts first.
            result = n2 - n1;
        }
        return result;
    }

    /*
     * 比較用の文字 tag1 の文字種に応じて元の文字を比較し、結果を result[i] に記録する。常に 0 を返す。
     */
    private static int fillKanaOrder(int[] result, int i, char tag1, char t1, char t2) {
        // tag1 is the shared key character, so its class picks the rule that compares the
        // differing originals; this is the only method that writes tie-breaks into result.
        if (isHiragana(tag1)) {
            // Under a hiragana key, an original hiragana sorts before any other form, then
            // ContactQueryFilter special characters, then code-unit order.
            if (isHiragana(t1) && !isHiragana(t2)) {
                result[i] = -1;
            } else if (isHiragana(t2) && !isHiragana(t1)) {
                result[i] = 1;
            } else if (isSpecialChar(t1) && !isSpecialChar(t2)) {
                result[i] = -1;
            } else if (isSpecialChar(t2) && !isSpecialChar(t1)) {
                result[i] = 1;
            } else {
                result[i] = t1 - t2;
            }
        } else if (isLatinLetter(tag1)) {
            result[i] = compareLatinChars(t1, t2);
        } else if (isDigit(tag1)) {
            result[i] = compareDigitChars(t1, t2);
        } else if (isAsciiSymbol(tag1)) {
            result[i] = compareSymbolChars(t1, t2);
        } else {
            // Unclassified keys use reversed code order, as in the last branch of
            // compareKanaWithVoicing.
            result[i] = t2 - t1;
        }
        // Always 0 so the caller keeps scanning; the recorded value is read only after the loop
        // ends.
        return 0;
    }

    /**
     * Special characters before all others, else code-unit difference; used for katakana pairs in
     * compareKanaWithVoicing.
     */
    private static int compareKanaChars(char c1, char c2) {
        if (isSpecialChar(c1) && !isSpecialChar(c2)) {
            return -1;
        } else if (isSpecialChar(c2) && !isSpecialChar(c1)) {
            return 1;
        } else {
            return c1 - c2;
        }
    }

    /**
     * This and the next two helpers each put characters of their own class before all others and
     * otherwise order by code-unit difference; the originals compared may be of a different class
     * than the shared key.
     */
    private static int compareDigitChars(char c1, char c2) {
        if (isDigit(c1) && !isDigit(c2)) {
            return -1;
        } else if (isDigit(c2) && !isDigit(c1)) {
            return 1;
        } else {
            return c1 - c2;
        }
    }

    private static int compareLatinChars(char c1, char c2) {
        if (isLatinLetter(c1) && !isLatinLetter(c2)) {
            return -1;
        } else if (isLatinLetter(c2) && !isLatinLetter(c1)) {
            return 1;
        } else {
            return c1 - c2;
        }
    }

    private static int compareSymbolChars(char c1, char c2) {
        if (isAsciiSymbol(c1) && !isAsciiSymbol(c2)) {
            return -1;
        } else if (isAsciiSymbol(c2) && !isAsciiSymbol(c1)) {
            return 1;
        } else {
            return c1 - c2;
        }
    }

    /**
     * Anything matching none of the seven tests counts as other; such characters sort last in
     * compareSortKeyA and first in compareSortKeyB.
     */
    private static boolean isOtherChar(char t) {
        if (isHiragana(t) || isSpecialChar(t) || isKatakana(t) || isAsciiSymbol(t) || isLatinLetter(t) || isDigit(t) || isSpecialMark(t)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isHiragana(char t) {
        // Unicode Hiragana block, U+3040 to U+309F.
        if (t >= 0x3040 && t <= 0x309f) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSpecialChar(char t) {
        return ContactQueryFilter.isSpecialChar(t);
    }

    private static boolean isKatakana(char t) {
        // Unicode Katakana block, U+30A0 to U+30FF, which includes the middle dot and the
        // prolonged sound mark.
        if (t >= 0x30a0 && t <= 0x30ff) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSpecialMark(char t) {
        return ContactQueryFilter.isSpecialMark(t);
    }

    private static boolean isAsciiSymbol(char t) {
        // Every printable ASCII character, space included, that is neither a letter nor a digit.
        if ((t >= 0x20 && t <= 0x2f) || (t >= 0x3a && t <= 0x40) || (t >= 0x5b && t <= 0x60)
                || (t >= 0x7b && t <= 0x7E)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isLatinLetter(char t) {
        // ASCII letters only; full-width Latin letters do not match.
        if ((t >= 0x61 && t <= 0x7a) || (t >= 0x41 && t <= 0x5a)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isDigit(char t) {
        if (t >= '0' && t <= '9') {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Created lazily by getInflater.
     */
    private LayoutInflater inflater;
    LinearLayout phoneticTabs;
    EditText searchText;
    ContactSuggestionAdapter peopleAdapter;
    private RecentRecipientAdapter outgoingAdapter;
    private RecentRecipientAdapter incomingAdapter;
    private ListView peopleList;
    private ListView outgoingList;
    private ListView incomingList;
    private LinearLayout bottomPanel;
    /**
     * Echoed back unchanged in the result intent; -1 when the caller sent none.
     */
    private int recipientIndex;
    /**
     * Read from the intent with default 1; the value 2 hides the OK button in setupTabs.
     */
    int messageType;
    boolean singleChoice;

    boolean emailOnly;

    /**
     * Tag of the visible tab; the update*Tab methods and clearOtherAdapters act only on the
     * adapter matching it, so it must be set by setupTabs before any of them run.
     */
    String currentTab;
    /**
     * Index of the selected child in phoneticTabs: -1 means none, 0 the search button, higher
     * values a phonetic group button.
     */
    int phoneticSelected = -1;

    /**
     * Static and reassigned on every onCreate; onPhoneticTabClicked relies on it being set.
     */
    static ContactQueryFilter phoneHelper;

    final LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        return inflater;
    }

    private void setupTabs() {
        // setup must run before addTab because this TabHost is found by id rather than hosted by a
        // TabActivity.
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        // Each tab gets a skinned indicator view and content from its layout id; the tags given
        // here are the values stored in currentTab and in preferences.
        View peopleTab = getInflater().inflate(
                R.layout.select_recipient_people_tab_indicator, null);
        TextView textView = (TextView) peopleTab.findViewById(R.id.people_indicator);
        textView.setTextColor(SkinResourceManager.getColorStateList("preference_tab_indicator_text",
                isSimpleMode()));
        peopleTab.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator", isSimpleMode()));
        tabHost.addTab(tabHost.newTabSpec("tag_people_tab").setIndicator(peopleTab)
                .setContent(R.id.select_people));

        View outgoingTab = getInflater().inflate(
                R.layout.select_recipient_outgoing_tab_indicator, null);
        textView = (TextView) outgoingTab.findViewById(R.id.outgoing_indicator);
        textView.setTextColor(SkinResourceManager.getColorStateList("preference_tab_indicator_text",
                isSimpleMode()));
        outgoingTab.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator", isSimpleMode()));
        tabHost.addTab(tabHost.newTabSpec("tag_outgoing_tab").setIndicator(outgoingTab)
                .setContent(R.id.select_outgoing));

        View incomingTab = getInflater().inflate(
                R.layout.select_recipient_incoming_tab_indicator, null);
        textView = (TextView) incomingTab.findViewById(R.id.incoming_indicator);
        textView.setTextColor(SkinResourceManager.getColorStateList("preference_tab_indicator_text",
                isSimpleMode()));
        incomingTab.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator", isSimpleMode()));
        tabHost.addTab(tabHost.newTabSpec("tag_incoming_tab").setIndicator(incomingTab)
                .setContent(R.id.select_incoming));

        // The saved tag is applied before the change listener is attached, so restoring it does
        // not fire that listener.
        currentTab = loadTabSelection();

        tabHost.setCurrentTabByTag(currentTab);
        tabHost.setOnTabChangedListener(tabChangeListener);
        if (messageType == 2) {

            Button okButton = (Button) findViewById(R.id.okButton);
            okButton.setVisibility(View.GONE);
        }

        // The phonetic bar is optional in the layout. When present, child 0 is the search
        // ImageView and every later child is a group Button, all sharing the same touch and key
        // listeners.
        phoneticTabs = (LinearLayout) findViewById(R.id.phonetic_tabs);
        if (phoneticTabs != null) {
            ImageView searchButton = (ImageView) phoneticTabs.getChildAt(0);
            searchButton.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator",
                    isSimpleMode()));
            searchButton.setImageDrawable(SkinResourceManager.getDrawable("ic_menu_search",
                    isSimpleMode()));
            searchButton.setOnTouchListener(tabTouchListener);
            searchButton.setOnKeyListener(tabKeyListener);
            for (int i = 1; i < phoneticTabs.getChildCount(); i++) {
                Button btn = (Button) phoneticTabs.getChildAt(i);

                btn.setTextColor(SkinResourceManager.getColorStateList("preference_tab_indicator_text",
                        isSimpleMode()));
                btn.setBackgroundDrawable(SkinResourceManager.getDrawable("tab_indicator",
                        isSimpleMode()));
                btn.setOnTouchListener(tabTouchListener);
                btn.setOnKeyListener(tabKeyListener);
            }
            // Starts on the search button, the index-0 case in onPhoneticTabClicked.
            phoneticSelected = 0;
            searchButton.setSelected(true);
        }
    }

    private void setupLists() {
        searchText = (EditText) findViewById(R.id.search_recipients_text);
        searchText.addTextChangedListener(searchWatcher);
        searchText.setOnFocusChangeListener(searchFocusListener);

        peopleList = (ListView) findViewById(R.id.people_list);
        outgoingList = (ListView) findViewById(R.id.outgoing_list);
        incomingList = (ListView) findViewById(R.id.incoming_list);

        peopleList.setEmptyView(findViewById(R.id.people_list_empty));
        outgoingList.setEmptyView(findViewById(R.id.outgoing_list_empty));
        incomingList.setEmptyView(findViewById(R.id.incoming_list_empty));

        // On first creation the adapters are still null here, so this is 20 minus the count passed
        // in the intent.
        int recipientsNumFromTask = getRemainingRecipientCount();

        // Adapters are built only once; the people adapter queries both the phone and the email
        // content URIs.
        if (peopleAdapter == null) {
            peopleAdapter = new ContactSuggestionAdapter(this, this, messageType, recipientsNumFromTask,
                    new RecipientSelectionCallback(this), new Uri[] {
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI
                    }, emailOnly);
        }

        peopleList.setAdapter(peopleAdapter);
        peopleList.setOnItemClickListener(new RecipientItemClickListener(this, peopleAdapter,
                messageType));

        if (outgoingAdapter == null) {
            // The outgoing and incoming adapters read the same recent-recipients URI and differ
            // only in the int argument (0 here, 1 below) and their selection callback.
            outgoingAdapter = new RecentRecipientAdapter(this, this, messageType,
                    recipientsNumFromTask, new OutgoingSelectionCallback(this),
                    0,
                    new Uri[] {
                        RecentRecipientContract.recentRecipientsUri
                    });
        }
        outgoingList.setAdapter(outgoingAdapter);
        outgoingList.setOnItemClickListener(new RecipientItemClickListener(this, outgoingAdapter,
                messageType));

        if (incomingAdapter == null) {
            incomingAdapter = new RecentRecipientAdapter(this, this, messageType,
                    recipientsNumFromTask, new IncomingSelectionCallback(this),
                    1,
                    new Uri[] {
                        RecentRecipientContract.recentRecipientsUri
                    });
        }
        incomingList.setAdapter(incomingAdapter);
        incomingList.setOnItemClickListener(new RecipientItemClickListener(this, incomingAdapter,
                messageType));
    }
    /**
     * Field initializers run at construction, before onCreate, so setupTabs and setupLists can
     * attach these listeners.
     */
    private final View.OnTouchListener tabTouchListener = new TabTouchListener(this);
    private final View.OnKeyListener tabKeyListener = new TabKeyListener(this);
    private final TextWatcher searchWatcher = new SearchTextWatcher(this);
    private final View.OnFocusChangeListener searchFocusListener = new SearchFocusListener(this);
    private TabHost.OnTabChangeListener tabChangeListener = new TabChangeListener(this);

    // 種別 1 で設定が有効な場合は、アドレスの判定を満たすものだけを許可する
    boolean isAllowedRecipient(int type, String address) {
        // The MailSettings read and the address parse happen only when the earlier conditions
        // fail; e.g. type 2 returns true at once.
        return 1 != type || !new MailSettings(this).isRecipientRestricted()
                || RecipientAddress.parse(address, true).isAllowed();
    }

    final void updatePeopleEmptyState() {
        // Each update*EmptyState sets the empty text only when its adapter is empty, then
        // refreshes its tab, which acts only if that tab is current.
        if (peopleAdapter.isEmpty()) {
            TextView emptyText = (TextView) findViewById(R.id.people_list_empty);

            emptyText.setText(getString(R.string.recipient_list_empty));
        }
        updatePeopleTab();
    }

    final void updateOutgoingEmptyState() {
        if (outgoingAdapter.isEmpty()) {
            TextView emptyText = (TextView) findViewById(R.id.outgoing_list_empty);
            emptyText.setText(R.string.no_recent_recipients);
        }
        updateOutgoingTab();
    }

    final void updateIncomingEmptyState() {
        if (incomingAdapter.isEmpty()) {
            TextView emptyText = (TextView) findViewById(R.id.incoming_list_empty);
            emptyText.setText(R.string.no_recent_recipients);
        }
        updateIncomingTab();
    }

    final void updatePeopleTab() {
        if (currentTab.equals("tag_people_tab")) {
            setBottomPanelVisible(!peopleAdapter.isEmpty());
            // Example: with a phonetic group button chosen the box is hidden; with index 0, an
            // empty box and no results it is also hidden; otherwise it is shown and takes focus.
            boolean hideSearch = phoneticSelected > 0
                    || (TextUtils.isEmpty(searchText.getText()) && peopleAdapter.isEmpty());
            searchText.setVisibility(hideSearch ? View.GONE : View.VISIBLE);
            if (!hideSearch) {
                searchText.requestFocus();
            }
        }
    }

    final void updateOutgoingTab() {
        if (currentTab.equals("tag_outgoing_tab")) {
            setBottomPanelVisible(!outgoingAdapter.isEmpty());
        }
    }

    final void updateIncomingTab() {
        if (currentTab.equals("tag_incoming_tab")) {
            setBottomPanelVisible(!incomingAdapter.isEmpty());
        }
    }

    final void clearOtherAdapters() {
        // Only the current tab's adapter keeps its selection; the other two are cleared.
        if (currentTab.equals("tag_people_tab")) {
            outgoingAdapter.clearSelection();
            incomingAdapter.clearSelection();
        } else if (currentTab.equals("tag_outgoing_tab")) {
            incomingAdapter.clearSelection();
            peopleAdapter.clearSelection();
        } else if (currentTab.equals("tag_incoming_tab")) {
            outgoingAdapter.clearSelection();
            peopleAdapter.clearSelection();
        }
    }

    private void setBottomPanelVisible(boolean bottomVisible) {
        // Also hides the progress indicator shown in onCreate, so the first update of the current
        // tab ends the loading state.
        bottomPanel.setVisibility(bottomVisible ? View.VISIBLE : View.GONE);
        setProgressVisible(false);
    }

    private void saveTabSelection() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // commit writes synchronously, so the tag is stored before onPause returns.
        editor.putString("pref_key_select_contact_tab_tag", currentTab);
        editor.commit();
    }

    private String loadTabSelection() {
        // Falls back to the people tab when nothing was saved.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                "pref_key_select_contact_tab_tag", "tag_people_tab");
    }

    @Override
    protected View createContentView() {
        return getInflater().inflate(R.layout.select_recipient_tabs_layout, null);
    }

    void onPhoneticTabClicked(View view) {
        // The previous button is deselected first; view must be a child of phoneticTabs.
        if (phoneticSelected >= 0) {
            phoneticTabs.getChildAt(phoneticSelected).setSelected(false);
        }
        phoneticSelected = phoneticTabs.indexOfChild(view);

        // Index 0 restores the free-text filter from the search box; other indexes apply a
        // phonetic group filter.
        if (phoneticSelected == 0) {
            peopleAdapter.setConstraint(searchText.getText());
        } else {
            String text = (String) ((Button) view).getText();
            // Labels ContactQueryFilter does not recognize as a group leave the current filter
            // unchanged; recognized ones use mode 3 for special groups and 2 otherwise.
            if (phoneHelper.isPhoneticGroup(text)) {
                int mode = phoneHelper.isSpecialGroup(text) ? 3 : 2;

                peopleAdapter.setPhoneticFilter(mode, phoneHelper.getGroupChars(text));
            }
        }
    }

    @Override
    protected void initDrawables() {
        findViewById(R.id.search_recipients_text).setBackgroundDrawable(
                SkinResourceManager.getDrawable("editbox_background", isSimpleMode()));
    }

    @Override
    protected void initColors() {
    }

    // 上限 20 件から、既に選択済みの件数を引いた残り件数を返す
    protected int getRemainingRecipientCount() {
        int recipientsNumFromTask;
        // Example: the intent reports 5 already chosen and 3 are selected in the people adapter,
        // giving 20 - 8 = 12. Adapters that are still null count as zero, and the result can drop
        // below zero.
        recipientsNumFromTask = getIntent().getIntExtra("selected_recipients_num", 0);
        if (peopleAdapter != null) {
            recipientsNumFromTask += peopleAdapter.getSelected().size();
        }
        if (outgoingAdapter != null) {
            recipientsNumFromTask += outgoingAdapter.getSelected().size();
        }
        if (incomingAdapter != null) {
            recipientsNumFromTask += incomingAdapter.getSelected().size();
        }
        return 20 - recipientsNumFromTask;
    }

    @Override
    protected CharSequence getDefaultTitle() {
        return getString(R.string.activity_title_select_contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setupTabs so phonetic clicks can use it.
        phoneHelper = ContactQueryFilter.getInstance(this);

        // Stays visible until setBottomPanelVisible hides it on the first list update.
        setProgressVisible(true);

        // Found before setupLists, since the update methods that adapter callbacks reach use
        // bottomPanel.
        bottomPanel = (LinearLayout) findViewById(R.id.bottomPanel);

        // Extras are read before setupTabs and setupLists because both pass messageType or
        // emailOnly into views and adapters.
        recipientIndex = getIntent().getIntExtra("recipient_index", -1);

        messageType = getIntent().getIntExtra("message_type", 1);

        singleChoice = getIntent().getBooleanExtra("single_choice", false);

        emailOnly = getIntent().getBooleanExtra("email_only", false);

        setupTabs();
        setupLists();
    }

    @Override
    protected void onDestroy() {
        // All three adapters exist once onCreate has run, so each is detached here.
        peopleAdapter.onDetached();
        outgoingAdapter.onDetached();
        incomingAdapter.onDetached();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The tab is saved on every pause so the next launch opens on it.
        saveTabSelection();
        super.onPause();
    }

    public void selectCancelForRecipients(View view) {
        finish();
    }

    public void selectOkForRecipients(View view) {

        // Selections are joined in tab order people, outgoing, incoming; duplicates across tabs
        // are kept.
        ArrayList<String> mailRecipients = new ArrayList<String>();

        mailRecipients.addAll(peopleAdapter.getSelected());
        mailRecipients.addAll(outgoingAdapter.getSelected());
        mailRecipients.addAll(incomingAdapter.getSelected());
        Intent result = new Intent();
        result.putStringArrayListExtra("recipient_info", mailRecipients);
        // Returned so the caller can match the result to the index it passed in.
        result.putExtra("recipient_index", recipientIndex);
        setResult(RESULT_OK, result);
        finish();
    }
}
