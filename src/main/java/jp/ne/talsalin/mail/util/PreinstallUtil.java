/*
 * Copies preinstalled pictograms, decoration pictures and templates from assets onto external
 * storage, taken either from this app's own assets or from the current skin's package. In the
 * private copy methods the force flag selects the skin as source, and getAssetManager, resolvePath
 * and resolveStoragePath then map the source and destination through SkinConfig. The separate
 * forceToCopy flag decides whether files go into a destination directory that already exists;
 * without it, files are copied only into a directory that copyAssetFiles has just created. The
 * public entry points run the app copies, then the skin copies, and record finish flags through
 * MailSettings.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinConfig;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.ui.AssetFileChecker;

public class PreinstallUtil {

	/**
	 * These paths are computed once, when the class loads, from the external storage directory at
	 * that moment.
	 */
	public static final String pictureDirectory = Environment
			.getExternalStorageDirectory().getPath() + "/private/decoremail/picture/";

	private static final String myPictureDirectory = Environment
			.getExternalStorageDirectory().getPath() + "/private/decoremail/mypict/";

	public static final String templateDirectory = Environment
			.getExternalStorageDirectory().getPath() + "/private/decoremail/template/";

	public static final String downloadDirectory = Environment
			.getExternalStorageDirectory().getPath() + "/download/";

	public static final String appDirectory = Environment
			.getExternalStorageDirectory().getPath() + "/private/decoremail/";

	public static final String noMediaPath = appDirectory + ".nomedia";

	/**
	 * The kind decides how resolvePath, resolveStoragePath and assetExists treat a path.
	 */
	private static final int KIND_MYPICT = 0;

	private static final int KIND_PICTURE = 1;

	private static final int KIND_TEMPLATE = 2;

	private static final String TAG = "PreinstallUtil";

	private static String resolvePath(boolean useCustomApk, String path, int kind) {
		// With a skin, pictogram sources keep the category under the skin's pictogram path, while
		// picture and template sources ignore the passed name and use the skin's own paths.
		// Without a skin only pictograms change: a category c becomes "mypict/c". If there is no
		// current skin config, the path is returned unchanged.
		if (useCustomApk) {
			final SkinConfig config = SkinResourceManager.getCurrentSkin();
			if (config != null) {
				switch (kind) {
				case KIND_MYPICT:
					path = config.getMyPictPath() + "/" + path;
					break;
				case KIND_PICTURE:
					path = config.getDecorePicturePath();
					break;
				case KIND_TEMPLATE:
					path = config.getTemplatePath();
					break;
				default:
					break;
				}
			}
		} else if (kind == KIND_MYPICT) {
			path = "mypict/" + path;
		}

		return path;
	}

	private static String resolveStoragePath(boolean force, String path,
			int kind) {
		// Only the skin source changes the destination. With no skin, or no current config, the
		// caller's storage path is kept.
		if (force) {
			final SkinConfig config = SkinResourceManager.getCurrentSkin();
			if (config != null) {
				switch (kind) {
				case KIND_MYPICT:
					path = config.getPackageDirPath(path);
					break;
				case KIND_PICTURE:
					path = config.getPictureInstallPath();
					break;
				case KIND_TEMPLATE:
					path = config.getTemplateInstallPath();
					break;
				default:
					break;
				}
			}
		}
		return path;

	}

	/**
	 * Returns true when the directory had to be created, and otherwise the caller's forceToCopy
	 * value. A new directory is therefore always filled, and an existing one only when forced.
	 */
	private static boolean ensureDirectory(String path, boolean force) {
		final File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
			force = true;
		}
		return force;
	}

	private static boolean assetExists(AssetManager asset, String path,
			int kind) {
		// Pictogram entries are checked against the asset manager, while picture and template
		// entries are only filtered by name through MessageUtil. An unknown kind copies nothing.
		switch (kind) {
		case KIND_MYPICT:
			return AssetFileChecker.exists(asset, path);
		case KIND_PICTURE:
			return MessageUtil.isImageFile(path);
		case KIND_TEMPLATE:
			return MessageUtil.isHmtFile(path);
		}
		return false;
	}

	/**
	 * Each skin has its own finish key. With no current skin, nothing is recorded.
	 */
	private static void markSkinPreinstallFinished(Context context) {
		final SkinConfig config = SkinResourceManager.getCurrentSkin();
		if (config != null) {
			final String finishAction = config.getPreinstallFinishKey();
			MailSettings settings = new MailSettings(context);
			settings.setBooleanPref(finishAction, true);
		}
	}

	private static void markSkinResetFinished(Context context) {
		final SkinConfig config = SkinResourceManager.getCurrentSkin();
		if (config != null) {
			final String finishAction = config.getResetPreinstallFinishKey();
			MailSettings settings = new MailSettings(context);
			settings.setResetFinishFlag(finishAction, true);
		}
	}

	private static void ensureNoMediaFile(Context context) {
		{
			final File dir = new File(appDirectory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		final File noMediaFile = new File(noMediaPath);
		// The media broadcast is sent only when the .nomedia file is first created. If
		// createNewFile throws, the broadcast is skipped; a refused broadcast is only logged, so
		// preinstall continues.
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();

				// announce the storage as remounted, marked with an extra
				// flag asking for the gallery to be refreshed.
				final Intent intent = new Intent(
						Intent.ACTION_MEDIA_MOUNTED);
				intent.putExtra("jp.ne.talsalin.mail.util.PreinstallUtil.refresh_gallery", true);
				intent.setData(Uri.parse("file://"
						+ Environment.getExternalStorageDirectory()));
				context.sendBroadcast(intent);
			} catch (IOException e) {
				Log.e(TAG, "create \".nomedia\" file failed.", e);
			} catch (SecurityException e) {
				Log.w(TAG, "media mounted broadcast is not permitted.", e);
			}
		}
	}

	/**
	 * Removes the pictogram, picture and template trees. The app directory itself and its .nomedia
	 * file stay.
	 */
	private static void clearDirectories() {
		deleteRecursively(myPictureDirectory);
		deleteRecursively(pictureDirectory);
		deleteRecursively(templateDirectory);
	}

	private static void resetFinishFlags(Context context) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		final SharedPreferences.Editor editor = pref.edit();

		final Map<String, ?> values = pref.getAll();

		final Set<String> keySet = values.keySet();

		// Every stored key starting with this prefix is set to false, and all changes are written
		// in one commit.
		for (String key : keySet) {
			if (key.startsWith("finish_reset_preinstall")) {
				editor.putBoolean(key, false);
			}
		}

		editor.commit();
	}

	public static void installPreinstall(Context context, boolean force) {
		// Without writable storage nothing is copied, but the general and skin finish flags below
		// are still set.
		if (SdCardUtils.isExternalStorageWritable()) {
			ensureNoMediaFile(context);
			// App assets are copied before skin assets, so where the skin maps to the same
			// destination file, the skin's copy replaces the app's.
			copyAllAssets(context, force);
			installAllCustom(context, force);
		} else {
			Log.d(TAG, "External storage is not writeable.");
		}
		final MailSettings settings = new MailSettings(context);
		settings.setFinishPreinstall(true);

		markSkinPreinstallFinished(context);
	}

	private static void copyAllAssets(Context context, boolean force) {
		copyAppPictograms(context, force);
		copyAppDecorePictures(context, force);
		copyAppTemplates(context, force);
	}

	public static void resetPreinstall(Context context) {
		// Deleting the trees first removes files that no longer exist in any asset set. The reset
		// flags are cleared before installAllFromApp and markSkinResetFinished set them again.
		clearDirectories();
		final MailSettings settings = new MailSettings(context);
		settings.setFinishResetPreinstall(false);
		resetFinishFlags(context);

		installAllFromApp(context);
		installFromCustomApk(context);
	}

	private static void installAllCustom(Context context, boolean force) {
		installCustomPictograms(context, force);
		installCustomDecorePictures(context, force);
		installCustomTemplates(context, force);
	}

	/**
	 * Copies with forceToCopy true, so existing directories are filled as well, then records the
	 * general reset finish flag.
	 */
	public static void installAllFromApp(Context context) {
		copyAppPictograms(context, true);
		copyAppDecorePictures(context, true);
		copyAppTemplates(context, true);
		final MailSettings settings = new MailSettings(context);
		settings.setFinishResetPreinstall(true);
	}

	/**
	 * Uses the skin source with forceToCopy true. With no current skin, getAssetManager returns
	 * null, so every copy is skipped and the flag step also does nothing.
	 */
	public static void installFromCustomApk(Context context) {
		installCustomPictograms(context, true);
		installCustomDecorePictures(context, true);
		installCustomTemplates(context, true);
		markSkinResetFinished(context);
	}

	/**
	 * Unlike installFromCustomApk, this checks storage first and records both the skin's
	 * preinstall key and its reset key.
	 */
	public static void reinstallFromCustomApk(Context context) {
		if (SdCardUtils.isExternalStorageWritable()) {
			installAllCustom(context, true);
			markSkinPreinstallFinished(context);
			markSkinResetFinished(context);
		} else {
			Log.d(TAG, "External storage is not writeable.");
		}
	}

	public static void installCustomPictograms(Context context, boolean forceToCopy) {
		copyPictogramFiles(context, true, forceToCopy);
	}

	public static void installCustomDecorePictures(Context context, boolean forceToCopy) {
		copyDecorePictures(context, true, forceToCopy);
	}

	public static void installCustomTemplates(Context context, boolean forceToCopy) {
		copyTemplates(context, true, forceToCopy);
	}

	private static AssetManager getAssetManager(Context context, boolean force) {
		// For the skin source, a missing current skin gives null, and the copy methods then skip
		// all work.
		if (force) {
			final SkinConfig config = SkinResourceManager.getCurrentSkin();
			if (config == null) {
				return null;
			}
			final Context customContext = config.getContext();
			return customContext.getAssets();
		}

		return context.getAssets();
	}

	private static void copyAppPictograms(Context context, boolean force) {
		copyPictogramFiles(context, false, force);
	}

	private static void copyAppDecorePictures(Context context, boolean force) {
		copyDecorePictures(context, false, force);
	}

	private static void copyAppTemplates(Context context, boolean force) {
		copyTemplates(context, false, force);
	}

	private static void copyPictogramFiles(Context context, boolean force,
			boolean forceToCopy) {
		final Resources res = context.getResources();
		final String[] categories = res
				.getStringArray(R.array.my_preinstall_pictogram_category_names);
		final String[] dirs = res
				.getStringArray(R.array.my_preinstall_pictogram_category_names_in_sdcard);
		final AssetManager asset = PreinstallUtil.getAssetManager(context,
				force);
		if (asset != null) {
			// categories and dirs are paired by index: the i-th asset category is copied into the
			// i-th folder under the pictogram directory, so dirs needs at least as many entries as
			// categories.
			for (int i = 0; i < categories.length; i++) {
				final String category = categories[i];
				final String appAssetSrcDirPath = resolvePath(force, category,
						KIND_MYPICT);
				String[] fileNames = null;
				// A listing failure skips only this category; the remaining categories are still
				// copied.
				try {
					fileNames = asset.list(appAssetSrcDirPath);
				} catch (IOException e) {
					Log.e(TAG, "List pictograms exception.", e);
					continue;
				}
				if (fileNames == null) {
					if (force) {
						Log.d(TAG, "No preinstall " + category
								+ " pictograms in custom apk.");
					} else {
						Log.d(TAG, "No preinstall " + category
								+ " pictograms.");
					}
					continue;
				}
				final String appAssetDestDirPath = myPictureDirectory + dirs[i];
				copyAssetFiles(
						asset,
						fileNames,
						appAssetSrcDirPath,
						resolveStoragePath(force, appAssetDestDirPath,
								KIND_MYPICT), KIND_MYPICT, forceToCopy);
			}
		}
	}

	private static void copyDecorePictures(Context context, boolean force,
			boolean forceToCopy) {
		final AssetManager asset = PreinstallUtil.getAssetManager(context,
				force);
		if (asset != null) {
			final String appAssetSrcDirPath = resolvePath(force,
					"decore_picture", KIND_PICTURE);
			String[] fileNames = null;
			// A listing failure or a null list ends this copy without touching the destination.
			try {
				fileNames = asset.list(appAssetSrcDirPath);
			} catch (IOException e) {
				Log.e(TAG, "List pictures exception.", e);
				return;
			}
			if (fileNames == null) {
				if (force) {
					Log.d(TAG, "No preinstall decore pictures in custom apk.");
				} else {
					Log.d(TAG, "No preinstall decore pictures.");
				}
				return;
			}
			final String appAssetDestDirPath = pictureDirectory;
			copyAssetFiles(
					asset,
					fileNames,
					appAssetSrcDirPath,
					resolveStoragePath(force, appAssetDestDirPath,
							KIND_PICTURE), KIND_PICTURE, forceToCopy);
		}
	}

	private static void copyTemplates(Context context, boolean force,
			boolean forceToCopy) {
		final AssetManager asset = PreinstallUtil.getAssetManager(context,
				force);
		if (asset != null) {
			final String appAssetSrcDirPath = resolvePath(force, "template",
					KIND_TEMPLATE);
			String[] fileNames = null;
			try {
				fileNames = asset.list(appAssetSrcDirPath);
			} catch (IOException e) {
				Log.e(TAG, "List templates exception.", e);
				return;
			}
			if (fileNames == null) {
				if (force) {
					Log.d(TAG, "No preinstall templates in custom apk.");
				} else {
					Log.d(TAG, "No preinstall templates.");
				}
				return;
			}
			final String appAssetDestDirPath = templateDirectory;
			copyAssetFiles(
					asset,
					fileNames,
					appAssetSrcDirPath,
					resolveStoragePath(force, appAssetDestDirPath,
							KIND_TEMPLATE), KIND_TEMPLATE, forceToCopy);
		}
	}

	private static void copyAssetFiles(AssetManager asset, String[] fileNames,
			String srcDir, String destDir, int kind, boolean forceToCopy) {
		final boolean destDirCreated = ensureDirectory(destDir, forceToCopy);
		if (destDirCreated) {
			// A trailing slash is added here so file names can be appended directly; for example
			// "template" and "a" give "template/a".
			srcDir = srcDir.endsWith("/") ? srcDir : srcDir + '/';
			destDir = destDir.endsWith("/") ? destDir : destDir + '/';
			for (String fileName : fileNames) {
				if (assetExists(asset, srcDir + fileName, kind)) {
					InputStream in = null;
					FileOutputStream out = null;
					try {
						in = asset.open(srcDir + fileName);
						// FileOutputStream truncates an existing file, so forced copies replace
						// earlier files of the same name. A failure on one file is logged and the
						// loop moves on to the next.
						out = new FileOutputStream(destDir + fileName);
						IOUtils.copy(in, out);
					} catch (IOException e) {
						Log.e(TAG, "IOException caught", e);
					} finally {
						// Both streams are closed quietly, which also covers the null left behind
						// when opening either one failed.
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(out);
					}
				}
			}
		}
	}

	/**
	 * Delete the given directory recursively.
	 * 
	 * @param dirPath
	 *            the path of the directory to delete
	 */
	private static void deleteRecursively(String dirPath) {
		final File dir = new File(dirPath);
		// A missing path or a plain file is left untouched.
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		// Files are deleted before their directory because File.delete only removes empty
		// directories. A null listing skips the children, and the final delete then does not
		// remove a directory that still has content.
		final File[] children = dir.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i].isFile()) {
					children[i].delete();
				} else {
					deleteRecursively(children[i].getAbsolutePath());
				}
			}
		}
		dir.delete();
	}

}
