/*
 * Builds a list of item maps on a background thread, either from a message cursor for index 0 or
 * from a folder's file listing, and passes the growing list to the callback every 20 items and
 * once at the end. Each list starts with oldSize placeholders so rows already shown keep their
 * positions. Folder lists are cached per key in AssetFileChecker.cachedItems. On cancellation the
 * unprocessed paths go to pendingItems, so a later task for the same key resumes from them. The
 * results list is shared with the UI thread, so adds and callbacks lock on it.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.talsalin.mail.icon.SkinConfig;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * フォルダ別の画像一覧の非同期ロード処理
 * 
 */
class ListLoadTask extends AsyncTask<Object, Void, Void> {

	private Context context;
	private int count;
	private String key;

	ListCallback callback;

	private List results;
	private List pending;

	public ListLoadTask(Context c, ListCallback cb, int i) {
		context = c;
		callback = cb;
		count = i;
	}

	/**
	 * Returns null for paths AssetFileChecker rejects, and callers skip those.
	 */
	private Map buildItem(String path) {
		HashMap map = null;

		if (AssetFileChecker.isAssetFile(path)) {
			map = new HashMap();
			map.put("icon", 3);
			map.put("text", path);
		}

		return map;
	}

	private void loadRecent(int oldSize) {
		Cursor cursor = AssetFileChecker.queryMessages(context, 2);

		results = new ArrayList();
		// 既に読み込まれた部分を空アイテムで埋める
		for (int i = 0; i < oldSize; i++) {
			results.add(AssetFileChecker.placeholder);
		}

		StringBuilder whereBuf = new StringBuilder();

		// Rejected rows add their column 0 id to whereBuf; the size checks count placeholders too.
		while (cursor.moveToNext()) {
			Map r = buildItem(cursor.getString(2));

			if (r == null) {
				whereBuf.append(", ").append(cursor.getLong(0));
				continue;
			}

			synchronized (results) {
				results.add(r);
			}

			if (results.size() % 20 == 0) {
				publishProgress();
			}

			if (results.size() == 100) {
				break;
			}
		}
		cursor.close();

		// 終端までいっても半端の場合、押し出す
		if (results.size() == 0 || results.size() % 20 != 0) {
			// For 45 items, publishes already ran at 20 and 40, so this call delivers the last 5.
			publishProgress();
		}

		if (whereBuf.length() > 0) {
			// 該当しなかった行の ID をまとめて渡す
			whereBuf.deleteCharAt(0);
			// Dropping the leading comma turns ", 5, 9" into "_id IN ( 5, 9 )".
			String where = "_id IN (" + whereBuf.toString() + " )";

			AssetFileChecker.runWhereQuery(context, where);
		}
	}

	private void loadFolder(int index, int oldSize) {
		String[] folderKeys = AssetFileChecker.getFolderKeys(context);
		key = folderKeys[index];

		boolean hasPendingItems = AssetFileChecker.pendingItems.containsKey(key);

		// A cached list with no pending paths is complete, so it is published once and returned.
		// With pending paths, loading appends to the cached list.
		if (AssetFileChecker.cachedItems.containsKey(key)) {
			results = (List) AssetFileChecker.cachedItems.get(key);
			publishProgress();

			if (!hasPendingItems) {
				return;
			}
		} else {
			results = new ArrayList();
			// 既に読み込まれた部分を空アイテムで埋める
			for (int i = 0; i < oldSize; i++) {
				results.add(AssetFileChecker.placeholder);
			}
		}

		if (hasPendingItems) {
			pending = (List) AssetFileChecker.pendingItems.get(key);
			// Taken out of the map so only this task consumes them; onCancelled puts back whatever
			// is left.
			AssetFileChecker.pendingItems.remove(key);
		} else {
			// パッケージディレクトリを先頭にいれる処理
			int type = 0;
			// Index 9 lists with type 3 and skips the package directory and sorting.
			if (index == 9) {
				type = 3;
			}

			pending = new ArrayList();
			ArrayList headList = new ArrayList();

			if (index != 9) {
				SkinConfig config = SkinResourceManager.getCurrentSkin();

				if (config != null) {
					String packagePath = config.getPackageDirPath(key);

					MessageUtil.collectFiles(packagePath, 0, headList);
					Collections.sort(headList);
				}
			}

			ArrayList list = new ArrayList();
			MessageUtil.collectFiles(key, type, list);

			if (index != 9) {
				Collections.sort(list);
			}

			// Package directory files come before the folder's own files.
			pending.addAll(headList);
			pending.addAll(list);
		}

		// Paths are removed one by one, so on cancel pending holds exactly the unprocessed ones.
		while (!isCancelled() && pending != null && pending.size() > 0) {
			Map r = buildItem((String) pending.get(0));

			if (r != null) {
				synchronized (results) {
					results.add(r);
				}
				pending.remove(0);
			} else {
				pending.remove(0);
				continue;
			}

			if (results.size() % 20 == 0) {
				// 20 items for each publish time
				publishProgress();
			}
		}

		// 終端までいっても半端の場合、押し出す
		if (results.size() == 0 || results.size() % 20 != 0) {
			publishProgress();
		}

		// Only stored if absent, so a resumed load keeps the cached list object.
		if (!AssetFileChecker.cachedItems.containsKey(key)) {
			AssetFileChecker.cachedItems.put(key, results);
		}
	}

	@Override
	protected Void doInBackground(Object... params) {
		int index = (Integer) params[0];

		if (index == 0) { // 新着
			loadRecent(count);
		} else {
			loadFolder(index, count);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onLoadComplete();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (!isCancelled()) {
			// the list is filled on the background thread meanwhile
			synchronized (results) {
				callback.onResultsReady(results);
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Only loadFolder sets key, so a cancelled recent-messages load saves nothing.
		if (key != null && pending != null) {
			// pendingItems に未読み込みのリストを残す
			if (pending.size() > 0) {
				AssetFileChecker.pendingItems.put(key, pending);
				pending = null;
			}

			if (!AssetFileChecker.cachedItems.containsKey(key)) {
				AssetFileChecker.cachedItems.put(key, results);
			}
		}
	}
}
