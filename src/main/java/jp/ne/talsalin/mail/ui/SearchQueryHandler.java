/*
 * Finishes an asynchronous message search. It sets the activity title to the result count and
 * query, installs a SearchResultAdapter over the result cursor, and focuses the list. The adapter
 * later reads the activity and the query back from this handler.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.widget.ListView;

import jp.ne.talsalin.mail.R;

class SearchQueryHandler extends AsyncQueryHandler {

    final SearchActivity activity;
    final String query;
    final ListView listView;

    SearchQueryHandler(SearchActivity activity, ContentResolver cr,
        String query, ListView listView) {
        super(cr);
        this.activity = activity;
        this.query = query;
        this.listView = listView;
    }

    @Override
    protected void onQueryComplete(int token,
        Object cookie, Cursor cursor) {
        // The count both picks the plural form and fills the first placeholder; the query fills
        // the second, so 3 matches for "foo" format the plural form with 3 and "foo".
        int numMatches = cursor.getCount();
        activity.setTitleText(activity.getResources().getQuantityString(
            R.plurals.search_results_title, numMatches, numMatches, query));

        activity.setListAdapter(new SearchResultAdapter(this, activity,
            cursor));

        // The list is made focusable first, since requestFocus has no effect on a view that cannot
        // take focus.
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        // focus the list so they can use keys to navigate
        listView.requestFocus();

    }
}
