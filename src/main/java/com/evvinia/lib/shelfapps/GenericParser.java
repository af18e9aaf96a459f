/*
 * Downloads a book information page into the inherited text buffer, from a given URL, a chain of
 * search pages or a preloaded file, then extracts values with the regular-expression fields of a
 * LinkEntry template and stores them with addRow. fetchSearchPage chooses the route; runSearch
 * matches each search step's field against the page it downloaded to get the next URL, and
 * downloadPage fetches the last one. parseContent trims text with parseInternal and passes the
 * template's fields through extractField and matchField to the save methods. The text and baseUri
 * fields are shared: extractField reads the last downloaded page, and resolveUrl joins relative
 * links onto baseUri.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.centraldata.UrlConstants;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.CursorHelper;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.HtmlEntities;
import com.evvinia.lib.utility.TemplateTags;

/**
 * Generic Parser for Book Info Requests
 */
public class GenericParser extends BaseRowParser {

	/**
	 * Directory part of the last search or downloaded URL, set by setBaseUri and prefixed to
	 * relative links by resolveUrl; while it is still empty, relative links come back unchanged.
	 */
	public String baseUri = "";
	/**
	 * Captures the inner text of each anchor; the lazy group keeps neighbouring anchors apart and
	 * DOTALL lets anchor text span lines.
	 */
	protected static final Pattern anchorPattern = Pattern.compile("[<]a[^>]*[>](.*?)[<][/]a",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Index of the last series entry handed to BookInfoLookup in the current parse; reset in the
	 * constructor and at the start of parseContent, and lowered again when fetchAndCacheUrl
	 * returns its input unchanged.
	 */
	protected int seriesCount = 0;
	/**
	 * values and durations are parallel slots indexed by the multi-index, sized in parseContent
	 * from column 25's scale plus one and filled by kind-25 fields; the first non-empty entry for
	 * a slot is kept, and saveValues writes them out.
	 */
	protected String[] values = {};
	protected String[] durations = {};

	/**
	 * Construct Parser for using template and search criteria
	 * 
	 * @param st
	 *            - search query and state
	 * @param t
	 *            - info templates
	 */
	public GenericParser(SearchCriteria st, LinkEntry t) {
		// Only stores the criteria and template; nothing is downloaded here, so parseContent works
		// on whatever text fetchSearchPage left behind.
		state = st;
		filter = t;
		seriesCount = 0;
	}

	/**
	 * Apply the field's formatting flags to matched text
	 * 
	 * @param f
	 *            - field
	 * @param t
	 *            - text
	 * @return formatted text
	 */
	private String applyFormatting(SearchTerm f, String t) {
		// The bracket removals and the semicolon rewrite run before the splitters, so semicolons
		// already in the page become " & " and cannot be confused with the "; " separator the
		// splitters produce. Example with #!()# and #NO;#: "Smith (ed.); Jones" becomes "Smith ;
		// Jones" and then "Smith & Jones". #CSV# is the last step and returns directly.
		if (f.hasFlag("#!()#"))
			t = t.replaceAll("[(].*?[)]", "").trim();
		if (f.hasFlag("#![]#"))
			t = t.replaceAll("[\\[].*?[]]", "").trim();
		if (f.hasFlag("#NO;#"))
			t = t.replaceAll("\\s*[;]\\s*", " & ");
		if (f.hasFlag("#ANC#"))
			t = extractAnchors(f, t);
		if (f.hasFlag("#BR#"))
			t = splitBreaks(f, t);
		if (f.hasFlag("#AMP#"))
			t = splitAmpersands(f, t);
		if (f.hasFlag("#CSV#"))
			return splitList(f, t);
		return t;
	}

	/**
	 * Call download for directed or Search and final download
	 * 
	 * @param page
	 *            - page number
	 * @param preloadFile
	 *            - the preloaded html file, if any
	 * @param config
	 *            - the debug config
	 * @return - string contents of results
	 */
	public String fetchSearchPage(int page, String preloadFile, ActivityCallback config) {
		// first fetch any requested data
		text = "";
		boolean good = false;
		String encoding = null;
		// #UTF8# passes "UTF-8" as the encoding argument of the downloads; otherwise null is
		// passed on.
		if (filter.containsMarker("#UTF8#"))
			encoding = "UTF-8";
		// A non-empty label is a ready URL: it is downloaded directly with the code "name||path"
		// and type tag "D", without search steps or a preloaded file.
		if (state.label != null && state.label.length() > 0) {
			AppLog.verbose("GENERIC PARSE", "Directed download: " + state.label);
			// directed download using code, search name, uri prefix
			String ui = state.name + "||" + state.path;
			good = downloadPage(state.label, ui, "D", page, encoding, config);
		} else {

			// not directed, so perform search using name as code to search
			if (state.name == null)
				state.name = "";
			// Null code or title become empty so the length tests below cannot throw.
			if (state.path == null)
				state.path = "";
			AppLog.verbose("GENERIC PARSE", "code/title: " + state.name + "/" + state.path);
			if (state.name.length() > 0) {
				// run search using code
				good = runSearch(state.name, false, page, encoding, config, preloadFile);
			}
			// The title search is a fallback, run when the code search failed or was skipped, and
			// only when the title differs from the code ignoring case, so the same query is not
			// sent twice; #TITLEQT# wraps the title in double quotes.
			if (!good && state.path.length() > 0) {
				// search not good, and got title, so try that
				if (!state.path.equalsIgnoreCase(state.name)) {
					String q = state.path;
					if (filter.containsMarker("#TITLEQT#"))
						q = "\"" + state.path + "\"";
					good = runSearch(q, true, page, encoding, config, preloadFile);
				}
			}
		}

		// check for a blank author
		if (filter.typeId == 69) {
			boolean authorBlank = true;
			for (SearchTerm f : filter.layout.tags) {
				if (f.hasFlag("#CHECKAUTHOR#")) {
					String auth = matchField(f, text);
					if (auth == null || auth.length() == 0) {
						// blank author
					} else {
						authorBlank = false;
					}
					if (authorBlank) {
						// replace blank td with non blank,
						text = text.replaceAll("[<]tr[^>]*[>]\\s*[<]td", "<tr><td> </td><td");
					}
					break;
				}
			}
		}

		// On failure an empty string is returned even when text still holds part of a download.
		if (good)
			return text;
		return "";
	}

	/**
	 * Narrows text to the region between two patterns taken from the first extras field flagged
	 * #FILTER#; without such a field, or with an empty pattern, text is left as it is.
	 */
	protected void parseInternal() {
		// apply filter
		SearchTerm f = null;
		for (int i = 0; i < filter.layout.extras.length; i++) {
			if (filter.layout.extras[i].hasFlag("#FILTER#")) {
				f = filter.layout.extras[i];
				break;
			}
		}
		if (f == null)
			return;

		String ft = f.text;
		if (ft == null || ft.length() == 0)
			return;

		// Placeholders are expanded and substituted with the search name, then any {...code...}
		// token is replaced by the name too; the local variable named filter hides the template
		// field, so the template is reached through this.filter below.
		ft = TemplateTags.substitute(CommonUtils.expandPlaceholders(f.text), state.name, true);

		// {code} substitution for filter
		String filter = ft.replaceAll("[{].*?code.*?[}]", state.name);
		AppLog.verbose("GENERIC", "Filter for " + filter);

		// Without the ">><<" separator the field is matched like any other through extractField,
		// and a non-empty result replaces the whole text.
		int fi = filter.indexOf(">><<");
		if (fi < 0) {
			// single filter
			String mt = extractField(f);
			if (mt != null && mt.length() > 0) {
				text = mt;
			}
			return;
		}
		// The part before ">><<" cuts text before its first match; the part after starts text
		// after its last match. Example with "Related>><<Results" on "x Results A y Results B z
		// Related w": the first cut leaves "x Results A y Results B z ", the second leaves " B z
		// ".
		String p1 = filter.substring(0, fi);
		String p2 = filter.substring(fi + 4);
		Pattern fp = null;
		try {
			// #LBL# leaves out DOTALL so '.' stops at line ends. A pattern that fails to compile
			// ends the trimming, so a bad second pattern still leaves the first cut in place.
			if (this.filter.containsMarker("#LBL#"))
				fp = Pattern.compile(p1, Pattern.CASE_INSENSITIVE);
			else
				fp = Pattern.compile(p1, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		} catch (Exception exi) {
			AppLog.warn("GENERIC PARSE", "Pattern compile failed:" + exi.getMessage());
			return;
		}
		Matcher m = fp.matcher(text);
		if (m.find()) {
			text = text.substring(0, m.start());
		}
		try {
			if (this.filter.containsMarker("#LBL#"))
				fp = Pattern.compile(p2, Pattern.CASE_INSENSITIVE);
			else
				fp = Pattern.compile(p2, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		} catch (Exception exi) {
			AppLog.warn("GENERIC PARSE", "Pattern compile failed:" + exi.getMessage());
			return;
		}

		m = fp.matcher(text);
		// start stays 0 when the second pattern never matches, leaving text uncut; the loop keeps
		// only the end of the last match.
		int start = 0;
		while (m.find()) {
			start = m.end();
		}
		if (start > 0) {
			text = text.substring(start);
		}
	}

	/**
	 * Extract anchor matches and join
	 * 
	 * @param f
	 *            - field
	 * @param t
	 *            = text
	 * @return - anchor text
	 */
	protected String extractAnchors(SearchTerm f, String t) {
		// Each anchor's text has its semicolons turned into commas, so the "; " joiner stays the
		// only separator, and is cleaned with cleanText. Example: "<a>A</a> <a>B;C</a>" gives "A;
		// B,C".
		Matcher m = anchorPattern.matcher(t);
		String st = "";
		while (m.find()) {
			if (st.length() > 0)
				st += "; ";
			String a = m.group(m.groupCount());
			a = a.replace(";", ",");
			st += cleanText(f, a);
		}
		return st;
	}

	/**
	 * set base uri from url
	 * 
	 * @param u
	 *            - url for base
	 */
	protected void setBaseUri(String u) {
		baseUri = CommonUtils.expandPlaceholders(u);
		int u1 = baseUri.indexOf('?');
		if (u1 > 0)
			baseUri = baseUri.substring(0, u1);
		u1 = baseUri.lastIndexOf('/');
		if (u1 > 7)
			baseUri = baseUri.substring(0, u1 + 1);
		AppLog.verbose("GENERIC PARSE", "Set base uri: " + baseUri + " from " + u);
	}

	/**
	 * Split text with , new separator
	 * 
	 * @param f
	 *            - field
	 * @param t
	 *            - text
	 * @return text with values separated by ;
	 */
	protected String splitList(SearchTerm f, String t) {
		// Tags become spaces, #AND# turns each "and" with its surrounding spaces into a comma and
		// #>SV# does the same for '>'; the comma-separated pieces are then trimmed, empty ones
		// dropped and inner semicolons changed to commas. Example: "A, B,, C" gives "A; B; C".
		t = t.replaceAll("[<].*?[>]", " ");

		if (f.hasFlag("#AND#")) {
			// replace and with comma
			t = t.replaceAll("\\s*(and|And|AND)\\s*", " , ");
		}
		if (f.hasFlag("#>SV#")) {
			// replace > with comma
			t = t.replaceAll("[>]", " , ");
		}

		t = t.replaceAll("\\s+", " ").trim();

		String[] empty = t.split("[,]");
		String es = "";
		for (int i = 0; i < empty.length; i++) {
			String ei = empty[i].trim();
			if (ei.length() > 0) {
				if (es.length() > 0)
					es += "; ";
				ei = ei.replace(";", ",");
				ei = ei.trim();
				es += ei;
			}
		}
		return es;
	}

	/**
	 * Match the field's pattern against text and format the result
	 * 
	 * @param f
	 *            - field
	 * @param t
	 *            - text to search
	 * @return matched text, or empty
	 */
	protected String matchField(SearchTerm f, String t) {
		// A missing field or empty pattern yields "" rather than an error; callers treat an empty
		// result as no match.
		if (f == null)
			return "";
		String ft = f.text;
		if (ft == null || ft.length() == 0)
			return "";
		String pat = CommonUtils.expandPlaceholders(f.text);
		// While the field's width is positive it is read as a 1-based index into extras, whose
		// text becomes the outer pattern with {field} or {text} replaced by the pattern so far,
		// until an entry with width 0. Example: "<b>(.*?)</b>" with width 2 and extras[1].text
		// "<div id=x>.*?{field}" gives "<div id=x>.*?<b>(.*?)</b>". #COMBINE# fields skip this,
		// since their width names the companion field for combineMatches.
		SearchTerm pf = f;
		// wrap the pattern in each parent field's pattern
		while (pf.width > 0 && !f.hasFlag("#COMBINE#")) {
			pf = filter.layout.extras[pf.width - 1];
			pat = CommonUtils.expandPlaceholders(pf.text.replace("{field}", pat).replace("{text}", pat));
		}
		String regex = TemplateTags.substitute(pat, state.name, true);
		AppLog.verbose("GENERIC PARSE", "Check '" + f.kind + "' using " + regex);
		// Text after "~~~" is a pre-filter run on the page first, counted only when "~~~" is past
		// the start; no pre-filter match gives "". One starting with ".*" supplies its last group
		// as the new text, otherwise its whole match. It is compiled outside the try blocks below,
		// so a syntax error in it reaches the caller.
		int fi = regex.indexOf("~~~");
		int count = 0;
		if (fi > 0) {
			// pre-filter the text before matching
			String pre = regex.substring(fi + 3);
			Pattern pp = Pattern.compile(pre, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			regex = regex.substring(0, fi);
			Matcher pm = pp.matcher(t);
			if (!pm.find())
				return "";
			if (pre.startsWith(".*"))
				t = pm.group(pm.groupCount());
			else
				t = pm.group();
			AppLog.verbose("GENERIC PARSE", "Filtered using " + pre);
		}
		Pattern p;
		try {
			// Same #LBL# rule as parseInternal; a compile failure is logged and gives "".
			if (filter.containsMarker("#LBL#"))
				p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			else
				p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		} catch (Exception exi) {
			AppLog.warn("GENERIC PARSE", "Pattern compile failed:" + exi.getMessage());
			return "";
		}
		try {
			Matcher m = p.matcher(t);
			// #COMBINE# hands the matcher to combineMatches, which returns before any decoding or
			// formatting below.
			if (f.hasFlag("#COMBINE#"))
				return combineMatches(f, m, t);
			// #REP# collects every match: blank groups are skipped unless #BLANKS#, each value is
			// formatted and cleaned, empty results dropped and the rest joined with "; ". #MAX5#
			// or #MAX10# stop after that many kept values, #MAX10# winning when both are set.
			// Example: groups "A", "", "B" without #BLANKS# give "A; B".
			if (f.hasFlag("#REP#")) {
				int max = -1;
				if (f.hasFlag("#MAX5#"))
					max = 5;
				if (f.hasFlag("#MAX10#"))
					max = 10;
				String all = "";
				while (m.find()) {
					String v = groupValue(f, m);
					if (v.trim().length() == 0 && !f.hasFlag("#BLANKS#"))
						continue;
					AppLog.verbose("GENERIC PARSE", "Multi match '" + f.kind + "' matched to " + v);
					String cv = cleanText(f, applyFormatting(f, v));
					if (cv.length() <= 0)
						continue;
					if (all.length() > 0)
						all += "; ";
					all += cv;
					count++;
					if (max > 0 && count >= max)
						break;
				}
				if (all.length() == 0)
					AppLog.verbose("GENERIC PARSE", "Multi Match failed");
				return all;
			}
			// Otherwise only the first match is used; percent decoding, UTF decoding and
			// embedded-URL extraction run in that order before applyFormatting.
			if (!m.find()) {
				AppLog.verbose("GENERIC PARSE", "Match failed");
				return "";
			}
			String v = groupValue(f, m);
			if (f.hasFlag("#DECODE#"))
				v = CommonUtils.percentDecode(v);
			if (f.hasFlag("#DECODEUTF#"))
				v = CommonUtils.decodeUtf(v);
			if (f.hasFlag("#HTTPQ#"))
				v = extractHttpQuery(v, "field");
			return applyFormatting(f, v);
		} catch (Exception exi) {
			AppLog.verbose("Generic Parse", "match error: " + exi.getMessage());
			exi.printStackTrace();
			return "";
		}
	}

	/**
	 * split with & separator
	 * 
	 * @param f
	 *            - field
	 * @param t
	 *            - text
	 * @return text with values separated by ;
	 */
	protected String splitAmpersands(SearchTerm f, String t) {

		// Works like splitList with '&' as the separator, and #AND# turns "and" into '&'. Example
		// with #AND#: "A & B and C" gives "A; B; C".
		t = t.replaceAll("[<].*?[>]", " ");
		if (f.hasFlag("#AND#")) {
			// replace and with &
			t = t.replaceAll("\\s*(and|And|AND)\\s*", " & ");
		}
		t = t.replaceAll("\\s+", " ").trim();
		String[] empty = t.split("[&]");
		String es = "";
		for (int i = 0; i < empty.length; i++) {
			String ei = empty[i].trim();
			if (ei.length() > 0) {
				if (es.length() > 0)
					es += "; ";
				ei = ei.replace(";", ",");
				ei = ei.trim();
				es += ei;
			}
		}
		return es;
	}

	/**
	 * split with <br> separator
	 * 
	 * @param f
	 *            - field
	 * @param t
	 *            - text
	 * @return text with values separated by ;
	 */
	protected String splitBreaks(SearchTerm f, String t) {
		// Splits on lowercase br tags with any attributes, as the pattern has no case flag, and
		// unlike the other splitters passes each piece through cleanText. Example: "A<br/>B;C"
		// gives "A; B,C".
		String[] empty = t.split("[<]br[^>]*[>]");
		String es = "";
		for (int i = 0; i < empty.length; i++) {
			String ei = empty[i].trim();
			if (ei.length() > 0) {
				if (es.length() > 0)
					es += "; ";
				ei = ei.replace(";", ",");
				ei = ei.trim();
				es += cleanText(f, ei);
			}
		}
		return es;
	}

	/**
	 * Strip basic markup and multiple whitespace
	 * 
	 * @param t
	 *            - text to strip
	 * @return new text
	 */
	protected String stripMarkup(String t) {
		// Removes tags and any span between the two delimiters built with CommonUtils.quote, then
		// collapses whitespace runs to one space and trims; a null input throws.
		String st = t.trim().replaceAll("[<][^>]*[>]", " ").replaceAll(CommonUtils.quote("\\*") + "(.*?)"
				+ CommonUtils.quote("*\\"), " ").replaceAll("\\s+", " ").trim();
		return st;
	}

	/**
	 * perform strip, replace quotes, etc
	 * 
	 * @param f
	 *            - field
	 * @param t
	 *            = text
	 * @return replaced value
	 */
	protected String cleanText(SearchTerm f, String t) {
		// The field is not used here; as a protected method it can be overridden to clean per
		// field.
		return stripMarkup(t);
	}

	/**
	 * Builds full url from the base uri for a relative resource
	 * 
	 * @param url
	 *            - url to process
	 * @return new url
	 */
	protected String resolveUrl(String url) {

		if (url != null && url.length() > 0) {
			if (!url.toLowerCase().startsWith("http")) {
				if (url.startsWith("/")) {
					int t = baseUri.indexOf('/', 9);
					if (t > 0)
						url = baseUri.substring(0, t) + url;
					else
						url = baseUri + url;
				} else {
					url = baseUri + url;
				}
			}
		}
		return url;
	}

	/**
	 * Select and use the template search url to retrieve search result
	 * 
	 * @param code
	 *            - code or title for search
	 * @param title
	 *            - whether this is search by title
	 * @param page
	 *            - the page index
	 * @param locale
	 *            - the locale for encoding
	 * @param callback
	 *            - the debug config
	 * @param preloadFile
	 *            - the preloaded file
	 * @return whether the final url was found
	 */
	private boolean runSearch(String code, boolean title, int page, String locale, ActivityCallback callback,
			String preloadFile) {

		// perform multi url search to get final download url
		text = "";

		// lastQuery is static state on BookInfoLookup, cleared so it can hold this search's first
		// page; a template without layout or search URLs fails at once.
		BookInfoLookup.lastQuery = "";
		if (filter == null || filter.layout == null || filter.values == null || filter.values.length == 0)
			return false;

		// The tag goes into the download reason strings: C for a code search, T for a title
		// search.
		String typeTag = "C";
		if (title)
			typeTag = "T";

		// values[0] is the default search URL, replaced by the entry at PreferenceStore.shelfType
		// minus one when the array is long enough. Example: shelfType 2 with three URLs uses
		// values[1]; with one URL it keeps values[0].
		String uri = CommonUtils.expandPlaceholders(filter.values[0]);
		if (filter.values.length > 0) {
			int u1 = PreferenceStore.shelfType - 1;
			if (filter.values.length > u1)
				uri = filter.values[u1];
			uri = CommonUtils.expandPlaceholders(uri);
		}

		// use base64 code placeholder for code searches
		boolean bs = filter.layout.label.hasFlag("#BASE64#");
		if (bs && !title) {
			uri = uri.replace("{code}", "{code64}");
		}
		if (uri.contains("{u:")) {
			uri = CloudSync.buildCloudUrl(0, uri);
		}

		// Set before any download and not changed inside the step loop, so relative links found on
		// any search page resolve against this first search URL.
		setBaseUri(uri);

		// pre loaded html file main
		if (!CommonUtils.isNullOrBlank(preloadFile)) {
			AppLog.warn("GENERIC PARSER", "using pre loaded html: " + preloadFile);
			text = FileHelper.readText(preloadFile);
			// A non-blank preloaded file replaces all downloads and counts as success; a blank one
			// falls through to the normal search.
			if (!CommonUtils.isNullOrBlank(text)) {
				BookInfoLookup.lastResponse = text;
				return true;
			}
		}

		// prepare
		boolean webView = false;
		boolean sleep = false;

		// #WEBVIEW# turns on the pauses but the web view only when ShelfSourceConfig.enabled; the
		// callback reaches downloads only while webView is true.
		if (filter.containsMarker("#WEBVIEW#")) {
			sleep = true;
			webView = ShelfSourceConfig.enabled;
			AppLog.verbose("generic parse", "webview enabled " + webView + " / " + (callback != null));
		}
		if (filter.containsMarker("#SLEEP#")) {
			sleep = true;
		}

		// determine search url
		List<SearchTerm> sf = new ArrayList<SearchTerm>();
		// Step 0 is the label field, followed by each extras field flagged #SEARCH# in template
		// order; the last #PRESEARCH# field found is kept, and #HEADER# texts are collected for
		// the pre-search download.
		sf.add(filter.layout.label);
		List<String> headers = new ArrayList<String>();
		SearchTerm preSearch = null;
		for (SearchTerm f : filter.layout.extras) {
			if (f.hasFlag("#SEARCH#")) {
				sf.add(f);
			}
			if (f.hasFlag("#PRESEARCH#")) {
				preSearch = f;
			}
			if (f.hasFlag("#HEADER#")) {
				headers.add(f.text);
			}
		}

		// pre-search loads the site root first
		if (preSearch != null) {
			// Loads the site root, the URL up to the first '/' past index 9, with the collected
			// headers, then appends the resolved #PRESEARCH# match to uri after '&' and turns on
			// the pause between steps.
			BookInfoLookup.downloadTextFiltered("", uri.substring(0, uri.indexOf("/", 9)), "", false, 20, false,
					locale, false, webView ? callback : null, headers);
			AppLog.verbose("Info", "pre-loaded page");
			String cur1 = extractField(preSearch);
			cur1 = resolveUrl(cur1);
			if (cur1 != null)
				uri = uri + "&" + cur1;
			sleep = true;
		}

		// handle search site iterating through template
		String doneUrl = "";
		// doneUrl holds the previous step's URL; when a step would fetch the same URL again,
		// lastQuery, which holds the first decoded search page, is reused instead of downloading.
		// Example reason: type 12, title search, page 1, step 2 gives "12_search_T_1_2".
		for (int i = 0; i < sf.size(); i++) {
			SearchTerm f = sf.get(i);
			String t = f.text;
			if (t == null || t.length() <= 0)
				continue;
			// With sleep on and no web view, each step waits one second before its download.
			if (sleep && !webView)
				CommonUtils.sleepQuietly(1000);
			String cur = uri.replace("{page}", "" + page);
			String reason = filter.typeId + "_search_" + typeTag + "_" + page + "_" + i;
			// A step's own #WEBVIEW# or #SLEEP# stays on for later steps and the final download.
			if (f.hasFlag("#WEBVIEW#")) {
				webView = ShelfSourceConfig.enabled;
				sleep = true;
			}
			if (f.hasFlag("#SLEEP#"))
				sleep = true;

			if (cur.equals(doneUrl)) {
				text = BookInfoLookup.lastQuery;
			} else {
				text = BookInfoLookup.downloadTextWithCallback(code, cur, reason, 20,
						filter.containsMarker("#LONGERTIMEOUT#"), locale, state.ready, webView ? callback : null);
			}
			// A response under 100 characters counts as no search result and ends the search.
			if (text.length() < 100) {
				AppLog.warn("GENERIC PARSE", "No Search returned for " + code + "," + cur);
				return false;
			}
			if (filter.containsMarker("#!AMP#")) {
				AppLog.warn("GENERIC PARSE", "NO unescape main");
			} else {
				text = HtmlEntities.decodeHtmlEntities(text);
			}
			if (CommonUtils.isNullOrBlank(BookInfoLookup.lastQuery))
				BookInfoLookup.lastQuery = text;

			// The step field's match on this page, made absolute, becomes the next URL.
			uri = CommonUtils.expandPlaceholders(resolveUrl(extractField(f)));
			// An empty match fails the search unless the field has #S-OPT#, in which case the
			// current URL is kept and the step passes through.
			if (uri.length() <= 0) {
				if (!f.hasFlag("#S-OPT#")) {
					AppLog.warn("GENERIC PARSE", "No Search matched");
					return false;
				}
				uri = cur;
			}

			// A new URL, unless the field has #!HTTPQ#, has any URL embedded in its query pulled
			// out by extractHttpQuery.
			if (!cur.equals(uri)) {
				// final search found
				if (!f.hasFlag("#!HTTPQ#"))
					uri = extractHttpQuery(uri, "download");
				AppLog.verbose("GENERIC PARSE", "Search uri: " + uri);
			} else {
				uri = cur;
			}
			// Cleared after each step, so the page parsed later is the one downloadPage fetches.
			text = "";
			doneUrl = cur;
		}

		if (sleep && !webView)
			CommonUtils.sleepQuietly(1000);
		return downloadPage(uri, code, typeTag, page, locale, webView ? callback : null);
	}

	/**
	 * Fetch the final url page from file system / server
	 * 
	 * @param urlIn
	 *            - url to download and parse
	 * @param code
	 *            - code for building debug file
	 * @param typeTag
	 *            - type of search
	 * @param page
	 *            - the page index
	 * @param locale
	 *            - the locale for encoding
	 * @param callback
	 *            - the debug config
	 * @return whether the final url was found
	 */
	protected boolean downloadPage(String urlIn, String code, String typeTag, int page, String locale,
			ActivityCallback callback) {
		// Here the web view depends on ShelfSourceConfig.enabled alone, whatever the caller
		// passed; when it is off, lille is true and the callback is dropped.
		boolean webView = ShelfSourceConfig.enabled;
		boolean lille = !webView;
		if (lille)
			callback = null;
		String url = CommonUtils.expandPlaceholders(urlIn);
		// Example: shelfType 2 with AppInfo.logThreshold 10 replaces {app} with 2 and {appD} with
		// 12.
		url = url.replace("{app}", "" + PreferenceStore.shelfType);
		url = url.replace("{appD}", "" + (PreferenceStore.shelfType + AppInfo.logThreshold));
		url = url.replace("{page}", "" + page);
		String reason = filter.typeId + "_" + typeTag + "_" + page + "_page";
		AppLog.verbose("GENERIC PARSE", "final download: " + (callback == null ? "data" : "web") + " " + url);
		text = BookInfoLookup.downloadTextCached(code, url, reason, filter.containsMarker("#FIXF#"), 40,
				filter.containsMarker("#LONGERTIMEOUT#"), locale, state.ready, callback);
		// Under 40 characters counts as no page; text becomes null and fetchSearchPage then
		// returns "".
		if (text.length() < 40) {
			// too short, so reset text, and no search
			text = null;
			AppLog.warn("GENERIC PARSE", "No page returned for " + url);
			return false;
		}
		// baseUri now follows the final URL, so links extracted by parseContent resolve against
		// the page they came from.
		setBaseUri(url);
		if (filter.containsMarker("#!AMP#")) {
			AppLog.warn("GENERIC PARSE", "NO unescape final");
		} else {
			text = HtmlEntities.decodeHtmlEntities(text);
		}
		// lastResponse is only filled while blank, so it keeps the first page stored since it was
		// last cleared.
		if (CommonUtils.isNullOrBlank(BookInfoLookup.lastResponse))
			BookInfoLookup.lastResponse = text;
		return true;
	}

	/**
	 * Determine what template fields have data, and parse and match date into each column
	 * 
	 * @return error from parsing, if any
	 */
	@Override
	public Exception parseContent() {
		// Returns null on every path that returns; errors in single tag fields are logged and
		// skipped instead of reported.
		parseInternal();

		seriesCount = 0;

		// prepare for custom fields, using column id as index
		ItemState ct = AppSettings.getColumn(25);
		// Slots run from index 0 to scale while saved fields use multi-indexes from 1. Example:
		// scale 3 gives arrays of length 4.
		int max = ct.scale + 1;

		values = new String[max];
		durations = new String[max];

		// code
		String m = extractField(filter.layout.category);
		// The category field is the gate: when it matches nothing, nothing else is saved.
		if (m.length() == 0) {
			AppLog.warn("GENERIC PARSE", "No data found");
			return null;
		}

		// #UPLOADED# also reads the row format handled by parseUploaded before the template fields
		// are saved.
		if (filter.containsMarker("#UPLOADED#")) {
			parseUploaded();
		}

		// In exact mode only the image field and kind-5 tag fields are saved; category, title,
		// other tags and the collected values are skipped.
		if (!state.exact)
			saveField(filter.layout.category, 1, m, false);
		// image
		m = extractField(filter.layout.code);
		if (m.length() > 0)
			saveUri(filter.layout.code, 1, m);
		// title
		if (!state.exact) {
			// The title goes through saveCleaned so its br tags survive as line breaks.
			m = extractField(filter.layout.summary);
			if (m.length() > 0)
				saveCleaned(filter.layout.summary, 1, m, false);
		}
		// fields
		for (int i = 0; i < filter.layout.tags.length; i++) {
			// Each tag runs in its own try, so one failing field does not stop the rest.
			try {
				SearchTerm f = filter.layout.tags[i];
				// Tags with kind 0 are skipped. #MULTI# splits the match on ';' into multi-indexes
				// from 1, so "A; B" saves "A" at 1 and "B" at 2; kinds 5 and 28 go to saveUri, the
				// rest to saveField with top set.
				if (f.kind > 0) {
					if (state.exact && f.kind != 5)
						continue;
					m = extractField(f);
					if (m.length() <= 0)
						continue;
					String[] parts = new String[] { m };
					if (f.hasFlag("#MULTI#")) {
						parts = m.split(";");
					}
					for (int mi = 0; mi < parts.length; mi++) {
						// get if regular column or uri column
						if (f.kind == 5 || f.kind == 28)
							saveUri(f, (mi + 1), parts[mi].trim());
						else
							saveField(f, (mi + 1), parts[mi].trim(), true);
					}
				}
			} catch (Exception ex1) {
				AppLog.error("PARSER", "Error: " + ex1.getMessage());
				ex1.printStackTrace();
			}
		}

		if (!state.exact)
			saveValues(ct, values, durations);

		return null;
	}

	/**
	 * Save the custom values and durations
	 * 
	 * @param ct
	 *            - parent column for values
	 * @param values
	 *            - values
	 * @param durations
	 *            - durations of values
	 */
	protected void saveValues(ItemState ct, String[] values, String[] durations) {
		// Writes values in the order given by TitleParser.sortedIndices, numbering positions from
		// 1, each value under ct.power and the duration from the same slot under ct.getPower() at
		// that position; empty slots are passed too.
		if (values.length > 0) {
			List<String> sl = new ArrayList<String>();
			for (int i = 0; i < values.length; i++) {
				sl.add(values[i]);
			}
			Integer[] ork = TitleParser.sortedIndices(sl);
			int pos = 0;
			for (int i : ork) {
				String s = values[i];
				pos++;
				addRow(ct.power, pos, s, true, false);

				String d = durations[i];
				addRow(ct.getPower(), pos, d, true, false);
			}
		}
	}

	/**
	 * Cleans one value and stores it: #NOSAVE# drops it, cleanText and the text flags run first,
	 * then the column kind selects special handling; kinds 10 and 25 return early without a row,
	 * the rest end in addRow.
	 */
	protected void saveIndexedField(SearchTerm f, int kind, int mi, String c, boolean top) {
		if (f.hasFlag("#NOSAVE#"))
			return;
		String o = cleanText(f, c);
		AppLog.verbose("generic parse", "clean " + kind + " #=" + o);
		if (f.hasFlag("#CASE#")) {
			o = o.toLowerCase();
			o = TitleParser.cleanSortTitle(o);
			AppLog.verbose("generic parse", "clean " + kind + " #case=" + o);
		}
		if (f.hasFlag("#NODQ#")) {
			o = o.replace("\"", "");
			AppLog.verbose("generic parse", "clean " + kind + " #NODQ=" + o);
		}
		if (f.hasFlag("#NODASH#")) {
			o = o.replace("-", "");
			o = o.replaceAll("\\s+", " ").trim();
			AppLog.verbose("generic parse", "clean " + kind + " #NO- =" + o);
		}
		// #SEPS# turns every character other than letters, digits, '_' and '-' into a space.
		// Example: "A/B:C" gives "A B C".
		if (f.hasFlag("#SEPS#")) {
			o = o.replaceAll("[^a-zA-Z0-9_\\-]", " ");
			o = o.trim();
			o = o.replaceAll("\\s+", " ").trim();
			AppLog.verbose("generic parse", "clean " + kind + " #SEPS=" + o);
		}
		if (f.hasFlag("#.#")) {
			// #.# strips trailing periods and whitespace before them. Example: "Vol 2..." gives
			// "Vol 2".
			o = o.replaceAll("\\s*[.]*$", "");
			o = o.trim();
			AppLog.verbose("generic parse", "clean " + kind + " #PER=" + o);
		}

		// Kind 15 name order follows AppSettings.reverseContributors; kind 19 always passes false.
		if (kind == 15) {
			o = TitleParser.swapNameOrder(o, AppSettings.reverseContributors);
		}

		if (kind == 19) {
			o = TitleParser.swapNameOrder(o, false);
		}

		if (kind == 10) {
			// Each kind-10 value becomes a new series entry through fetchTagged at the next index;
			// when several separator flags are set the last checked wins, so '-' beats ';', ':'
			// and ','.
			seriesCount++;
			String sep = null;
			if (f.hasFlag("#SERIES,#"))
				sep = ",";
			if (f.hasFlag("#SERIES:#"))
				sep = ":";
			if (f.hasFlag("#SERIES;#"))
				sep = ";";
			if (f.hasFlag("#SERIES-#"))
				sep = "-";
			BookInfoLookup.fetchTagged(this, seriesCount, o, true, true, sep);
			return;
		}

		// convert rating
		if (kind == 14) {
			o = TitleParser.toRating(o);
		}
		if (kind == 16) {
			o = TitleParser.trimPunctuation(o);
		}

		if (kind == 2) {
			// For template type 69 a value containing "(ss" is blanked; square-bracketed and
			// parenthesized text is then removed.
			if (filter.typeId == 69 && o.contains("(ss")) {
				o = "";
			}

			o = o.replaceAll("[\\[](.*?)[]]", "").trim();
			o = o.replaceAll("[(](.*?)[)]", "").trim();

			// only the first matching series layout is applied
			boolean seriesPending = true;

			// fix series name
			if (f.hasFlag("#SERIES(#")) {
				// #SERIES(# splits at the last remaining '(' into "before ~ inside"; if no '#'
				// follows and the text ends in a number, that number is moved forward with a '#'
				// in front.
				int s1 = o.lastIndexOf('(');
				if (s1 > 0) {
					o = o.substring(0, s1).trim() + " ~ "
							+ CommonUtils.stripSurrounding(o.substring(s1 + 1).trim(), ")").trim();
				}
				// check for no number following ()
				if (s1 > 0 && o.indexOf('#', s1 + 1) < 0) {
					int sp = o.lastIndexOf(' ');
					if (sp > 0 && o.substring(sp).matches("\\s*[0-9]*")) {
						String num = o.substring(sp).trim();
						o = o.substring(0, s1) + " #" + num + o.substring(s1, sp);
					}
				}
				// Adding #SERIES~# writes into the shared field's flags, so later values parsed
				// with this field also use the '~' separator.
				if (!f.hasFlag("#SERIES~#"))
					f.flags += "#SERIES~#";
				seriesPending = false;
			}
			if (seriesPending && f.hasFlag("#S:T I#")) {
				// Example for #S:T I#: "Dune: Messiah" gives "Messiah ~ Dune", with the same
				// trailing-number handling.
				int s1 = o.indexOf(':');
				if (s1 > 0) {
					o = o.substring(s1 + 1).trim() + " ~ " + o.substring(0, s1).trim();
				}
				if (s1 > 0 && o.indexOf('#', s1 + 1) < 0) {
					int sp = o.lastIndexOf(' ');
					if (sp > 0 && o.substring(sp).matches("\\s*[0-9]*")) {
						String num = o.substring(sp).trim();
						o = o.substring(0, s1) + " #" + num + o.substring(s1, sp);
					}
				}
				if (!f.hasFlag("#SERIES~#"))
					f.flags += "#SERIES~#";
				seriesPending = false;
			}
			if (seriesPending && f.hasFlag("#S I T#")) {
				// Example for #S I T#: "Dune #2 Messiah" splits at the space after the first '#'
				// and gives "Messiah ~ Dune #2"; #HASH# is also added to the field.
				int s1 = o.indexOf('#');
				if (s1 > 0)
					s1 = o.indexOf(' ', s1);
				if (s1 > 0) {
					o = o.substring(s1 + 1).trim() + " ~ " + o.substring(0, s1).trim();
				}
				if (!f.hasFlag("#SERIES~#"))
					f.flags += "#SERIES~#";
				if (!f.hasFlag("#HASH#"))
					f.flags += "#HASH#";
			}
			// Unless #NOSER#, the value goes to fetchAndCacheUrl as series number seriesCount;
			// #SERIES~# is checked last, so any layout above forces '~'. When the result equals
			// the input ignoring case, the counter is taken back so the next series reuses the
			// index.
			if (!f.hasFlag("#NOSER#")) {
				seriesCount++;
				String sep = "~";
				if (f.hasFlag("#SERIES-#"))
					sep = "-";
				if (f.hasFlag("#SERIES-F#"))
					sep = "-";
				if (f.hasFlag("#SERIES,#"))
					sep = ",";
				if (f.hasFlag("#SERIES:#"))
					sep = ":";
				if (f.hasFlag("#SERIES~#"))
					sep = "~";

				String s0 = o;
				o = BookInfoLookup.fetchAndCacheUrl(this, seriesCount, o, sep, f.hasFlag("#SERIES-F#"), false,
						true, f.hasFlag("#HASH#"));
				if (o.equalsIgnoreCase(s0)) {
					seriesCount--;
				}
			}
			// #SERIESCOPY# adds one more series entry from the resulting title.
			if (f.hasFlag("#SERIESCOPY#")) {
				// add series copied from title
				seriesCount++;
				BookInfoLookup.fetchWithSeparator(this, seriesCount, o, true, true, false);
			}
		}

		// convert date formats to year-month-day
		boolean d_ok = true;
		// Date layouts split the text, pad one-digit day and month, prefix "20" to two-digit years
		// and rebuild year-month-day through DateUtils.monthNameToNumber; only the first matching
		// flag applies. Example with #D/M/Y#: "5/3/21" gives parts 05, 03, 2021, then "2021-", the
		// converted "03", and "-05".
		if (kind == 4) {
			if (f.hasFlag("#M/D/Y#")) {
				String[] dp = o.split("[/]");
				if (dp.length != 3) {
					d_ok = false;
				} else {
					// ensure dp[0] 2 digits
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[0]) + "-" + dp[1];
				}
			} else if (f.hasFlag("#D/M/Y#")) {
				String[] dp = o.split("[/]");
				if (dp.length != 3) {
					d_ok = false;
				} else {
					// ensure dp[0] 2 digits
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#M-D-Y#")) {
				String[] dp = o.split("[\\-]");
				if (dp.length != 3) {
					d_ok = false;
				} else {
					// ensure dp[0] 2 digits
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[0]) + "-" + dp[1];
				}
			} else if (f.hasFlag("#Y-M-D#")) {
				String[] dp = o.split("[\\-]");
				if (dp.length != 3) {
					d_ok = false;
				} else {
					// ensure dp[0] 2 digits
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					if (dp[2].length() == 1)
						dp[2] = "0" + dp[2];
					if (dp[0].length() == 2)
						dp[0] = "20" + dp[0];
					o = dp[0] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[2];
				}
			} else if (f.hasFlag("#D-M-Y#")) {
				String[] dp = o.split("[\\-]");
				if (dp.length != 3) {
					d_ok = false;
				} else {
					// ensure dp[0] 2 digits
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[2].length() == 1)
						dp[2] = "0" + dp[2];
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#D M Y#")) {
				// #D M Y# accepts more than three words and uses the first three.
				String[] dp = o.split("\\s+");
				if (dp.length < 3) {
					d_ok = false;
				} else {
					// ensure dp[0] 2 digits
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#MD,Y#")) {
				// Example for #MD,Y#: "March 5, 2021" becomes the words March, 5 and 2021, so the
				// day is padded to 05 and the year comes first.
				String[] dp = o.replace(",", " ").split("\\s+");
				if (dp.length < 3) {
					d_ok = false;
				} else {
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[0]) + "-" + dp[1];
				}
			} else if (f.hasFlag("#D,MY#")) {
				String[] dp = o.replace(",", " ").split("\\s+");
				if (dp.length < 3) {
					d_ok = false;
				} else {
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#DM,Y#")) {
				String[] dp = o.replace(",", " ").split("\\s+");
				if (dp.length < 3) {
					d_ok = false;
				} else {
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#M-Y#")) {
				String[] dp = o.replace(",", " ").split("[\\-]");
				if (dp.length < 2) {
					d_ok = false;
				} else {
					if (dp[1].length() == 2)
						dp[1] = "20" + dp[1];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					o = dp[1] + "-" + DateUtils.monthNameToNumber(dp[0]);
				}
			} else if (f.hasFlag("#Y-M#")) {
				String[] dp = o.replace(",", " ").split("[\\-]");
				if (dp.length < 2) {
					d_ok = false;
				} else {
					if (dp[0].length() == 2)
						dp[0] = "20" + dp[0];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					o = dp[0] + "-" + DateUtils.monthNameToNumber(dp[1]);
				}
			} else if (f.hasFlag("#M Y#")) {
				String[] dp = o.replace(",", " ").split("\\s+");
				if (dp.length < 2) {
					d_ok = false;
				} else {
					if (dp[1].length() == 2)
						dp[1] = "20" + dp[1];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					o = dp[1] + "-" + DateUtils.monthNameToNumber(dp[0]);
				}
			} else if (f.hasFlag("#D.MY#")) {
				String[] dp = o.replace(".", " ").split("\\s+");
				if (dp.length < 3) {
					d_ok = false;
				} else {
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#D/M-Y#")) {
				String[] dp = o.replace("/", "-").split("[\\-]");
				if (dp.length < 3) {
					d_ok = false;
				} else {
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#D./M./Y#")) {
				String[] dp = o.replace("/", ".").replace(".", " ").split("\\s+");
				if (dp.length < 3) {
					d_ok = false;
				} else {
					if (dp[2].length() == 2)
						dp[2] = "20" + dp[2];
					if (dp[0].length() == 1)
						dp[0] = "0" + dp[0];
					if (dp[1].length() == 1)
						dp[1] = "0" + dp[1];
					o = dp[2] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[0];
				}
			} else if (f.hasFlag("#YMD#")) {
				// #YMD# needs exactly eight characters; "20210305" splits into 2021, 03 and 05.
				if (o.length() != 8) {
					d_ok = false;
				} else {
					String[] dp = new String[3];
					dp[0] = o.substring(0, 4);
					dp[1] = o.substring(4, 6);
					dp[2] = o.substring(6, 8);
					o = dp[0] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[2];
				}
			} else if (f.hasFlag("#MMMYYDD#")) {
				// #MMMYYDD# needs exactly seven characters; "Mar2105" gives year 2021, month "Mar"
				// and day 05.
				if (o.length() != 7) {
					d_ok = false;
				} else {
					String[] dp = new String[3];
					dp[1] = o.substring(0, 3);
					dp[0] = o.substring(3, 5);
					dp[2] = o.substring(5, 7);
					if (dp[0].length() == 2)
						dp[0] = "20" + dp[0];
					o = dp[0] + "-" + DateUtils.monthNameToNumber(dp[1]) + "-" + dp[2];
				}
			} else {
				d_ok = false;
			}
			// An unknown layout or wrong part count leaves the text to DateUtils.normalizeDate.
			if (!d_ok) {
				o = DateUtils.normalizeDate(o);
			}
		}

		// duration values and their numeric minutes
		if (kind == 25) {
			// Kind 25 fills the value and duration slots instead of saving a row. #(DUR)# takes
			// the last parenthesized text as the slot's duration and keeps what comes before it.
			// Example: "Audio (5:30)" stores "5:30" and keeps "Audio".
			if (f.hasFlag("#(DUR)#")) {
				// get text where string in ()
				int ix = o.lastIndexOf("(");
				if (ix > 1) {
					String cd = o.substring(ix + 1).replace(")", "").trim();
					int ie = o.lastIndexOf(")");
					if (ie > ix) {
						cd = o.substring(ix + 1, ie).replace(")", "").trim();
					}
					o = o.substring(0, ix - 1).trim();
					if (cd.length() > 0)
						durations[mi] = cd;
				}
			}
			// #H,M# reads the parts before and after the comma as hours and minutes, so "2, 15"
			// gives 135; a part that fails to parse leaves 0 and nothing is stored.
			if (f.hasFlag("#H,M#")) {
				// get hours/mins and put in cols
				int ix = o.indexOf(",");
				if (ix > 1) {
					String h = o.substring(0, ix).trim();
					String m = o.substring(ix + 1).replace(")", "").trim();
					long mins = 0;
					try {
						mins = (Integer.parseInt(h) * 60) + Integer.parseInt(m);
					} catch (Exception exi) {

					}
					if (mins > 0)
						durations[mi] = "" + mins;
				}
			}

			// With #NUM# the value itself is the duration; otherwise it is normalized as a number
			// into values. A filled slot is kept either way, and an index outside the arrays is
			// ignored.
			if (f.hasFlag("#NUM#")) {
				// duration is a number
				if (mi < durations.length && (durations[mi] == null || durations[mi].length() == 0))
					durations[mi] = o;
			} else {
				o = TitleParser.normalizeNumber(o);
				if (mi < values.length && (values[mi] == null || values[mi].length() == 0))
					values[mi] = o;
			}
			return;
		}
		// For other kinds #H,M# replaces the value with its total minutes.
		if (f.hasFlag("#H,M#")) {
			// get hours/mins and put in cols
			int ix = o.indexOf(",");
			if (ix > 1) {
				String h = o.substring(0, ix).trim();
				String m = o.substring(ix + 1).replace(")", "").trim();
				long mins = 0;
				try {
					mins = (Integer.parseInt(h) * 60) + Integer.parseInt(m);
				} catch (Exception exi) {

				}
				if (mins > 0)
					o = "" + mins;
			}
		}

		// remove unknown values
		if (kind == 11) {
			// "unknown" in any case is still saved, as an empty value.
			if (o.equalsIgnoreCase("unknown"))
				o = "";
		}

		// #NUM# moves the value to the column given by AppSettings.getColumn(kind).getPower(),
		// keeping the multi-index and top flag.
		if (f.hasFlag("#NUM#")) {
			// need to relocate field
			int nk = AppSettings.getColumn(kind).getPower();
			AppLog.verbose("GENERIC PARSE", "Save Num Field: " + nk + "=" + o);
			addRow(nk, mi, o, top, false);
		} else {
			AppLog.verbose("GENERIC PARSE", "Save Field: " + kind + "/" + mi + "=" + o + " *" + top);
			addRow(kind, mi, o, top, false);
		}
	}

	protected void saveCleaned(SearchTerm f, int mi, String c, boolean top) {
		if (f.hasFlag("#NOSAVE#"))
			return;
		// Whitespace is collapsed before br tags become CRLF, so the inserted line breaks survive.
		c = c.replaceAll("\\s+", " ");
		c = c.replaceAll("[<]br\\s*[/]?[>]", "\r\n");
		saveField(f, mi, c, top);
	}

	protected void saveField(SearchTerm f, int mi, String c, boolean top) {
		saveIndexedField(f, f.kind, mi, c, top);
	}

	/**
	 * Store uri fields
	 * 
	 * @param f
	 *            - field
	 * @param mi
	 *            - multi index
	 * @param c
	 *            = text
	 */
	protected void saveUri(SearchTerm f, int mi, String c) {
		if (f.hasFlag("#NOSAVE#"))
			return;
		// #!DATA# drops values that look like data URIs, plain or percent-encoded ("%3a" and "%2c"
		// encode ':' and ',').
		if (f.hasFlag("#!DATA#")) {
			String cl = c.toLowerCase();
			if (cl.contains("data:") || cl.contains("data=") || cl.contains("data%2c") || cl.contains("data%3a"))
				return;
		}
		// Surrounding double and then single quotes are removed before the URL is made absolute.
		c = CommonUtils.stripSurrounding(c, "\"");
		c = CommonUtils.stripSurrounding(c, "'");
		c = resolveUrl(c);
		// A kind-5 value that CursorHelper.isPlaceholder recognises for the field's parameter
		// value is dropped.
		if (f.kind == 5) {
			if (CursorHelper.isPlaceholder(c, f.getParamValue()))
				return;
		}
		AppLog.verbose("GENERIC PARSE", "Save URI: " + f.kind + "=" + c);
		// For list templates, kind-28 values carry the template's sourceId and "[|-V-|]" in front.
		if (filter.containsMarker("#LIST") && f.kind == 28) {
			// sourceid[|-V-|]url
			c = filter.sourceId + "[|-V-|]" + c;
		}
		AppLog.verbose("GENERIC PARSE", "Save Uri: " + f.kind + "/" + mi + "=" + c);
		addRow(f.kind, mi, c, true, false);
	}

	/**
	 * Extract uri or text field from page using template regex and url
	 * 
	 * @param f
	 *            - field
	 * @return string - matched field text
	 */
	protected String extractField(SearchTerm f) {
		return matchField(f, text);
	}

	/**
	 * Extract http from query string
	 * 
	 * @param s
	 *            - url to process
	 * @param tag
	 *            - log tag
	 * @return - cleaned url
	 */
	private String extractHttpQuery(String s, String tag) {
		// if query, extract http
		int hq = s.lastIndexOf("http");
		if (hq > 7) {
			AppLog.verbose("GENERIC PARSE", "extract http from query " + tag + ": " + s + " @ " + hq);
			s = s.substring(hq);
			hq = s.indexOf("&");
			if (hq > 0)
				s = s.substring(0, hq);
			s = CommonUtils.percentDecode(s);
		}
		return s;
	}

	/**
	 * Combined multiple matches into single string, due to flags
	 * 
	 * @param f
	 *            - the start match field
	 * @param m
	 *            - the end matcher
	 * @param t
	 *            - the text
	 * @return the joined string
	 */
	private String combineMatches(SearchTerm f, Matcher m, String t) {
		// f.width is a 1-based index of the companion field in extras. Each match of f's own
		// pattern starts a section running to the next match or the end of text, and the companion
		// field is matched inside it; text before the first match is not searched.
		if (f.width < 1 || f.width > filter.layout.extras.length) {
			AppLog.verbose("Generic Parse", "combined base not set");
			return "";
		}
		SearchTerm cf = filter.layout.extras[f.width - 1];
		boolean hasMatch = m.find();
		boolean matched = hasMatch;
		// With #PARSE#, a page where f never matches becomes one section over the whole text with
		// the key "<p>", which stripMarkup reduces to nothing.
		if (!matched && f.hasFlag("#PARSE#"))
			matched = true;
		String v0 = "";
		while (matched) {
			String idv = "<p>";
			int si = 0;
			int ei = t.length();
			if (hasMatch) {
				idv = groupValue(f, m);
				si = m.start();
				hasMatch = m.find();
				matched = hasMatch;
				if (matched) {
					ei = m.start();
				}
			} else {
				matched = false;
			}
			// The && binds tighter than ||, so #NOPREFIX# lets a section through even with an
			// empty key; the key is the stripped group text plus "-", dropped with #NUM# or
			// #NOPREFIX#.
			if (idv != null && idv.length() != 0 || f.hasFlag("#NOPREFIX#")) {
				idv = stripMarkup(idv);
				if (idv.length() > 0)
					idv += "-";
				if (f.hasFlag("#NUM#"))
					idv = "";
				if (f.hasFlag("#NOPREFIX#"))
					idv = "";
				String v = cleanText(cf, matchField(cf, t.substring(si, ei)));
				if (v.length() > 0 || f.hasFlag("#BLANKS#")) {
					// Entries are joined with ";" without a space. A #MULTI# or #REP# companion
					// has its result split so each piece carries the key. Example: sections keyed
					// "Disc 1" and "Disc 2" with results "A; B" and "C" give "Disc 1-A;Disc
					// 1-B;Disc 2-C".
					if (!cf.hasFlag("#MULTI#") && !cf.hasFlag("#REP#")) {
						if (v0.length() > 0)
							v0 += ";";
						idv = idv + v.trim();
						v0 += idv;
					} else {
						if (f.hasFlag("#NO;#")) {
							v = v.replaceAll("\\s*[;]\\s*", " & ");
						}
						String[] v1 = v.split(";");
						for (int vi = 0; vi < v1.length; vi++) {
							String v2 = v1[vi].trim();
							if (v2.length() > 0 || f.hasFlag("#BLANKS#")) {
								if (v0.length() > 0)
									v0 += ";";
								v0 += idv + v2;
							}
						}
					}

				}
			}
		}
		return v0;
	}

	/**
	 * Return the regex group in specified field
	 * 
	 * @param f
	 *            - field
	 * @param m
	 *            - matcher
	 * @return - text from group
	 */
	protected String groupValue(SearchTerm f, Matcher m) {
		// A positive limit is an absolute group number; zero or a negative limit counts back from
		// the last group. Example: with three groups, limit 0 reads group 3 and limit -1 reads
		// group 2.
		int groupNum = f.limit;
		if (groupNum > 0)
			return m.group(groupNum);
		return m.group(m.groupCount() + f.limit);
	}

	// column names without whitespace
	protected String[] cleanHeaders() {
		String[] hn = new String[AppSettings.columnNames.length];
		for (int i = 0; i < hn.length; i++) {
			hn[i] = AppSettings.columnNames[i].replaceAll("\\s+", "");
		}
		return hn;
	}

	private boolean parseUploaded() {
		AppLog.verbose("tests", "parsing uploaded");
		// Uploaded data is recognised by the literal "$@R$" row separator; text made only of that
		// separator splits into no rows.
		if (!text.contains("$@R$")) {
			AppLog.verbose("tests", "uploaded seperator not found");
			return false;
		}
		String[] rows = text.split(Pattern.quote("$@R$"));

		if (rows.length < 1) {
			AppLog.verbose("tests", "no data returned");
			return false;
		}

		// tsep splits the fifth column into a header part and detail rows; csep splits each row
		// into columns.
		String tsep = Pattern.quote("[|-Y-|]");
		String csep = Pattern.quote("[!]");

		cleanHeaders();

		for (int i = 0; i < rows.length; i++) {
			if (rows[i].isEmpty())
				continue;
			// verify row
			String[] cols = rows[i].split(csep);
			// A row with fewer than five columns ends the whole parse with false; rows already
			// added stay.
			if (cols.length < 5) {
				AppLog.verbose("tests", "invalid row format");
				return false;
			}
			// uploaded image
			String wn = "";
			// A non-empty third column not starting with '-' yields an image URL from the first
			// site base URL and columns one, four and two, saved at column 5, index 1.
			if (!cols[2].isEmpty() && !cols[2].startsWith("-")) {
				wn = UrlConstants.siteBaseUrls[0] + "cloudimages/" + cols[0] + "/" + cols[3] + "-" + cols[1] + ".jpg";
				addRow(5, 1, wn, true, false);
			}

			// process additional fields
			String[] asy = cols[4].split(tsep);
			if (asy.length < 2)
				continue;
			// The header part names the detail columns; each name's position less two is used as
			// its index in the detail rows, and a header missing any of the five names skips that
			// row.
			List<?> colnames = CommonUtils.splitWithDefaults(asy[0], "[|-U-|]");
			int cn = colnames.indexOf("column_id");
			int ci = colnames.indexOf("column_index");
			int cv = colnames.indexOf("value_numeric");
			int ct = colnames.indexOf("value_text");
			int cl = colnames.indexOf("lookup_value_text");

			cn -= 2;
			ci -= 2;
			cv -= 2;
			ct -= 2;
			cl -= 2;

			if (cn < 0 || ci < 0 || cv < 0 || ct < 0 || cl < 0) {
				AppLog.verbose("tests", "column not found " + cn + "," + ci + "," + cv + "," + ct + "," + cl + ","
						+ colnames);
				continue;
			}

			for (int di = 1; di < asy.length; di++) {
				String[] detCols = CommonUtils.splitToArray(asy[di], "[|-U-|]");
				int colid = -1;
				int colindex = 0;
				String colval = "";
				String coltext = "";
				try {
					// A parse error or missing column skips just that detail row; an empty text
					// falls back to the lookup text.
					colid = Integer.parseInt(detCols[cn]);
					colindex = Integer.parseInt(detCols[ci]);
					colval = detCols[cv];
					coltext = detCols[ct];
					if (coltext.isEmpty())
						coltext = detCols[cl];
				} catch (Exception exi) {
					AppLog.verbose("tests", "upload data parse error " + exi.getMessage());
					continue;
				}

				// Column ids of zero or less, 30 and above, and the listed ids are skipped.
				if (colid <= 0) {
					AppLog.verbose("GENERIC PARSE", "Skip Upload field, no column id");
					continue;
				}
				// skip columns outside the handled set
				if (colid >= 30 || colid == 8 || colid == 7 || colid == 9 || colid == 3 || colid == 23
						|| colid == 22 || colid == 1 || colid == 28 || colid == 21 || colid == 6 || colid == 20) {
					continue;
				}
				// A detail image is used only when no uploaded image was built or in exact mode;
				// exact mode reads nothing else.
				if (colid == 5) {
					if (!wn.isEmpty() && !state.exact)
						continue;
					addRow(colid, colindex, coltext, true, false);
					continue;
				}
				if (state.exact)
					continue;
				ItemState ct1 = AppSettings.getColumn(colid);
				// Columns AppSettings does not know, or whose kind is 0, are skipped.
				if (ct1 == null || ct1.kind == 0) {
					continue;
				}
				// set coltext and colval to text,numeric
				if (!coltext.isEmpty()) {
					// Text is stored with top off for kind-13 columns and on otherwise; a numeric
					// value other than empty or "0" goes to the column's getPower() column.
					if (ct1.kind == 13) {
						addRow(colid, colindex, coltext, false, false);
					} else {
						addRow(colid, colindex, coltext, true, false);
					}
				}
				if (!colval.isEmpty() && !colval.equalsIgnoreCase("0")) {
					addRow(ct1.getPower(), colindex, colval, true, false);
				}
			}
		}
		return true;
	}
}
