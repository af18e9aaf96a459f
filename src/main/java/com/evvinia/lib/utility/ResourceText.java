/*
 * Resolves UI text from Android string resources, letting a per-language file override entries by
 * resource name and then filling {item}-style placeholders. loadLanguage must run first: it clears
 * the static override map and refills it by splitting the file into sections at each tagName and
 * each section into key, suffix and value columns at argDelimiter. Lookups check the map under the
 * lowercased resource entry name (with an "[index]" suffix for array elements) and fall back to
 * the resource. findLanguageTag parses the same format but reads only a limited start of the file
 * to fetch "__" metadata entries.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import app.saf.StorageFile;

import java.util.HashMap;

public class ResourceText {
	public static String defaultText = "";
	/** Code of the language in use ("EN" is built in). */
	public static String language = "EN";
	/**
	 * Overrides keyed by the lowercased key column plus suffix, such as "app_title" or "colors[2]"
	 * for an array element; cleared on every loadLanguage call.
	 */
	private static HashMap<String, String> map = new HashMap<String, String>();

	public static void setViewTextById(final Activity activity, final int viewId, final int textId, final int hintTextId) {
		setViewText(activity, null, viewId, textId, hintTextId);
	}

	/**
	 * Looks the view up under self when given, otherwise in the activity, and does nothing if it
	 * isn't found; a zero id skips that text.
	 */
	public static void setViewText(final Activity activity, final View self, final int viewId, final int textId, final int hintTextId) {
		View view = null;

		if (self != null)
			view = self.findViewById(viewId);
		else
			view = activity.findViewById(viewId);

		if (view == null) return;

		if (view instanceof TextView) {
			if (textId != 0)
				((TextView)view).setText(getString(activity, textId));

			if (hintTextId != 0)
				((TextView)view).setHint(getString(activity, hintTextId));
		}

		// Button is a TextView subclass, so its text and hint were already set above and are set
		// again here.
		if (view instanceof Button) {
			if (textId != 0)
				((Button)view).setText(getString(activity, textId));

			if (hintTextId != 0)
				((Button)view).setHint(getString(activity, hintTextId));
		}

		// EditText also got its hint in the TextView block; here the hint also becomes its
		// accessibility content description.
		if (view instanceof EditText) {
			if (hintTextId != 0) {
				((EditText)view).setHint(getString(activity, hintTextId));
				((EditText)view).setContentDescription(getString(activity, hintTextId));
			}
		}

		if (view instanceof RatingBar) {
			if (hintTextId != 0) {
				((RatingBar)view).setContentDescription(getString(activity, hintTextId));
			}
		}
	}

	/**
	 * A null context yields "????"; otherwise the override or resource string with placeholders
	 * filled.
	 */
	public static String getString(final Context caller, final int stringId) {
		if (caller == null) return "????";

		final Resources res = caller.getResources();
		return lookupString(res, stringId);
	}

	public static String getStringOrDefault(final Context caller, final int stringId) {
		if (caller == null) return "????";

		final Resources res = caller.getResources();
		return resolveString(res, stringId);	
	}

	public static String lookupString(final Resources res, final int stringId) {
		return applyPlaceholders(res, resolveString(res, stringId));
	}

	/**
	 * An override wins; otherwise res.getString, which throws Resources.NotFoundException for an
	 * unknown id.
	 */
	private static String resolveString(final Resources res, final int stringId) {
		String value = lookupOverride(res, stringId);

		if (value != null) return value;

		return res.getString(stringId);
	}

	private static String lookupOverride(final Resources res, final int stringId) {
		// The entry name is the bare resource name, e.g. "app_title" for R.string.app_title,
		// lowercased to match keys stored by parseLanguageFile.
		final String resourceName = res.getResourceEntryName(stringId).toLowerCase();

		if (!map.containsKey(resourceName)) return null;

		return map.get(resourceName);
	}
	/**
	 * Fills placeholders in a literal label; unlike getString, a null context is not checked.
	 */
	public static String localizeText(final Context caller, final String label) {
		final Resources res = caller.getResources();
		return applyPlaceholders(res, label);
	}

	private static String applyPlaceholders(final Resources res, final String label) {
		// Case-insensitive gate; a label like "{ITEM}" passes it, but none of the exact-case
		// replacements below touch it.
		if (label.toLowerCase().contains("{item")) {
			String value = label;
			// Capitalized placeholders take the names as resolved, e.g. "Product" for {Item};
			// lowercase ones take them lowercased, "product". Placeholders inside those names are
			// not expanded.
			value = value.replace("{Items}", resolveString(res, StringRes2.nameof_items)).replace("{Item}", resolveString(res, StringRes2.nameof_item));
			return value.replace("{items}", resolveString(res, StringRes2.nameof_items).toLowerCase()).replace("{item}", resolveString(res, StringRes2.nameof_item).toLowerCase());	
		}

		return label;
	}

	public static String[] getStringArray(final Context caller, final int stringId) {
		if (caller == null) return new String[] { "????" };

		final Resources res = caller.getResources();
		return resolveStringArray(res, stringId);
	}

	/**
	 * Element i is replaced by override "name[i]" when present, with placeholders filled; other
	 * elements keep unfilled resource text, and overrides past the array's length are ignored.
	 */
	public static String[] resolveStringArray(final Resources res, final int stringId) {
		final String[] array = res.getStringArray(stringId);
		final String resourceName = res.getResourceEntryName(stringId).toLowerCase();

		String key;
		for (int i = 0; i < array.length; i++) {
			key = resourceName + "[" + i + "]";

			if (map.containsKey(key))
				array[i] = applyPlaceholders(res, map.get(key));
		}

		return array;
	}

	/**
	 * Reads the "__name" entry, falling back to the lowercased code, e.g. "de" for "DE".
	 */
	public static String getLocalizedName(final String lang, final String tagName, final String argDelimiter, final String dataFolder) {
		return findLanguageTag(lang, tagName, argDelimiter, dataFolder, "__name", lang.toLowerCase());
	}

	public static String getUpdatedValue(final String lang, final String tagName, final String argDelimiter, final String dataFolder) {
		return findLanguageTag(lang, tagName, argDelimiter, dataFolder, "__updated", "");
	}

	/**
	 * Walks sections like parseLanguageFile and returns the value column of the first whose key
	 * starts with start, ignoring case. Only a limited start of the file is read, so the entry
	 * must sit near the top.
	 */
	private static String findLanguageTag(final String lang, final String tagName, final String argDelimiter, 
			final String dataFolder, final String start, final String defaultReturn) {
		try {
			// An empty code returns the default without touching storage; any exception below is
			// logged and also returns the default.
			if (lang.length() == 0) return defaultReturn;

			final String findStart = start.toLowerCase();
			StorageFile file = FileHelper.getFile(dataFolder, "language_" + lang.toUpperCase() + ".dat");

			if (!file.exists()) return defaultReturn;

			loadedContent = FileHelper.readTextLimited(file.getAbsolutePath(), 300);

			if (loadedContent == null || loadedContent.length() == 0) return defaultReturn;

			// decode the escaped characters stored in the language file
			loadedContent = loadedContent.replace("{[r]}", "\r");
			loadedContent = loadedContent.replace("{[n]}", "\n");
			loadedContent = loadedContent.replace("{[t]}", "\t");
			loadedContent = loadedContent.replace("{[q]}", "'");
			loadedContent = loadedContent.replace("{[qm]}", "?");
			loadedContent = loadedContent.replace("{[and]}", "&");

			String section = null;
			String[] cols;
			int tc, count = loadedContent.length();
			int ix = (loadedContent.startsWith("<?xml") ? loadedContent.indexOf(">") + 1 : 0);

			while (ix < count) {
				// Searching from ix + 1 leaves a tag at the very start inside the first section,
				// which is why a leading tag column is skipped below. With no further tag the last
				// section runs to the end.
				tc = loadedContent.indexOf(tagName, ix + 1);
				if (tc < 0) tc = count;
				section = loadedContent.substring(ix, tc).trim();
				ix = tc + tagName.length();

				if (section.length() == 0) continue;

				cols = CommonUtils.splitToArray(section, argDelimiter);
				tc = 0;

				if (cols.length < 3) continue;

				// Drop a leading column equal to the tag or the delimiter, then require key,
				// suffix and value columns.
				if (cols[tc].equalsIgnoreCase(tagName)) tc++;

				if (cols[tc].equalsIgnoreCase(argDelimiter)) tc++;

				if (cols.length < (tc + 3)) continue;

				if (!cols[tc].toLowerCase().trim().startsWith(findStart)) continue;

				return cols[tc + 2].trim();
			}
			
			return defaultReturn;
		}
		catch (Exception ex) {
			 AppLog.verbose("Load Language Tag", "error: " + ex.getMessage());
			return defaultReturn;
		}
		finally {
			loadedContent = null;
		}
	}

	private static String loadedContent = null;

	/**
	 * Clears old overrides first, so a failed or empty load leaves only resource text. Returns
	 * false only for an empty code or an exception; a missing or empty file still returns true.
	 */
	public static boolean loadLanguage(final String lang, final String tagName, final String argDelimiter, final String dataFolder) {
		map.clear();

		try {
			if (lang.length() == 0) return false;

			final StorageFile file = FileHelper.getFile(dataFolder, "language_" + lang.toUpperCase() + ".dat");

			if (!file.exists()) return true;

			loadedContent = FileHelper.readText(file.getAbsolutePath());

			if (loadedContent == null || loadedContent.length() == 0) return true;

			// decode the escaped characters stored in the language file
			loadedContent = loadedContent.replace("{[r]}", "\r");
			loadedContent = loadedContent.replace("{[n]}", "\n");
			loadedContent = loadedContent.replace("{[t]}", "\t");
			loadedContent = loadedContent.replace("{[q]}", "'");
			loadedContent = loadedContent.replace("{[qm]}", "?");
			loadedContent = loadedContent.replace("{[and]}", "&");

			parseLanguageFile(tagName, argDelimiter);

			return true;
		}
		catch (Exception ex) {
			 AppLog.verbose("Load Language", "error: " + ex.getMessage());
			return false;
		}
		finally { 
			loadedContent = null;
		}
	}

	/**
	 * Fills map from loadedContent, which loadLanguage must set first. The key is the lowercased
	 * key column plus the trimmed suffix as written, e.g. "Colors" and "[2]" give "colors[2]".
	 */
	private static void parseLanguageFile(final String tagName, final String argDelimiter) {
		String value, key, suffix, section;
		String[] cols;

		int tc, count = loadedContent.length();
		int ix = (loadedContent.startsWith("<?xml") ? loadedContent.indexOf(">") + 1 : 0);

		while (ix < count) {
			tc = loadedContent.indexOf(tagName, ix + 1);
			if (tc < 0) tc = count;
			section = loadedContent.substring(ix, tc).trim();
			ix = tc + tagName.length();

			if (section.length() == 0) continue;

			cols = CommonUtils.splitToArray(section, argDelimiter);
			tc = 0;

			if (cols.length < 3) continue;

			if (cols[tc].equalsIgnoreCase(tagName)) tc++;

			if (cols[tc].equalsIgnoreCase(argDelimiter)) tc++;

			if (cols.length < (tc + 3)) continue;

			key = cols[tc].toLowerCase().trim();
			suffix = cols[tc + 1].trim();
			value = cols[tc + 2].trim();

			// Keys starting "__" are metadata read by findLanguageTag, not overrides.
			if (key.startsWith("__")) continue;

			if (suffix.length() > 0) key += suffix;

			// On duplicate keys the first entry in the file wins.
			if (!map.containsKey(key)) 
				map.put(key, value);
		}
	}

	/** Downloads the language file at the url and saves it for the language. */
	public static boolean loadLanguageFile(final String lang, final String url, final String dataFolder) {
		final String content = WebClient.loadWebString(url, true, "UTF-8");
		return content != null && saveLanguage(lang, content, dataFolder);
	}

	public static boolean saveLanguage(final String lang, final String content, final String dataFolder) {
		try {
			// The same name loadLanguage reads, e.g. "de" saves to language_DE.dat in dataFolder.
			final StorageFile file = FileHelper.getFile(dataFolder, "language_" + lang.toUpperCase() + ".dat");
			return FileHelper.saveText(file.getAbsolutePath(), content);
		}
		catch (Exception ex) {
			 AppLog.verbose("Save Language", "error: " + ex.getMessage());
			return false;
		}
	}
}
