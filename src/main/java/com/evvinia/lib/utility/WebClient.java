/*
 * Provides HTTP helpers built on HttpURLConnection, plus URL, charset and query-string utilities.
 * openConnection installs a shared cookie manager on its first call and applies timeouts and the
 * user agent. loadWebString and uploadFile open a connection and hand it to readResponse.
 * readResponse adds the caller's headers, follows a limited number of 301 and 302 redirects
 * itself, and decodes the body using a charset picked from the response, then the caller, then
 * fallbacks. Download and upload failures are logged and returned as null.
 */
package com.evvinia.lib.utility;

import android.net.Uri;

import app.saf.StorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebClient {

    /**
     * Sent on every request unless customUserAgent is non-blank.
     */
    private static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.83 Safari/537.36";
    private static String customUserAgent = "";

    /**
     * Both values are in seconds. openConnection converts them to milliseconds and scales them by
     * the wait flag.
     */
    public static int connectTimeoutSeconds = 10;
    public static int readTimeoutSeconds = 30;
    /**
     * Matches "&key=" where the key is made of word characters, as fixQuerySeparator needs.
     */
    private static Pattern queryKeyPattern = Pattern.compile("[&](\\w*)[=]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Created lazily and installed as the process-wide CookieHandler, so cookies are shared across
     * all connections.
     */
    private static CookieManager cookieManager = null;


    public static String fixQuerySeparator(String filePath) {
        if (filePath.indexOf('?') < 0) {
            Matcher qm = queryKeyPattern.matcher(filePath);
            if (qm.find()) {
                filePath = filePath.substring(0, qm.start()) + "?" + filePath.substring(qm.start() + 1);
            }
        }
        return filePath;
    }


    public static String extractCharset(String ct) {
        if (ct == null) {
            return "";
        }
        // For example, "text/html; charset=\"ISO-8859-1\"" gives "ISO-8859-1". Null gives an empty
        // string, and a type with no charset parameter gives "UTF-8".
        String[] parts = ct.split(";");
        for (String p : parts) {
            String tp = p.trim();
            if (tp.toLowerCase().startsWith("charset=")) {
                return tp.substring(8).trim().replace("\"", "").trim();
            }
        }
        return "UTF-8";
    }


    public static String urlDecode(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {

        }
        // On failure the input is returned unchanged. urlEncode below works the same way.
        return value;
    }

    public static String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {

        }
        return value;
    }

    public static String urlEncodeRfc(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
            // URLEncoder produces form encoding. These replacements turn it into RFC 3986 style,
            // so "a b*~" becomes "a%20b%2A~".
            value = value
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");

        } catch (Exception e) {

        }
        return value;
    }

    public static String extractBodyText(String html) {
        if (CommonUtils.isNullOrBlank(html)) {
            return html;
        }

        // The 0x10 control character is treated as '<' before the markup is matched.
        String value = html.replace("\u0010", "<");
        // The pattern captures the content between the body tags and strips one optional pre
        // wrapper and the surrounding whitespace. When nothing matches, the whole string is
        // entity-decoded.
        Pattern pEl = Pattern.compile(".*?[<]body[^>]*[>]\\s*(?:[<]pre[^>]*[>])?\\s*(.*?)\\s*(?:[<][/]pre[^>]*[>])?(?:\\s*[<][/]body.*)", Pattern.DOTALL);
        Matcher mEl = pEl.matcher(value);
        if (mEl.find()) {
            value = mEl.group(mEl.groupCount());
        }
        return HtmlEntities.decodeHtmlEntities(value);
    }

    public static void setCustomUserAgent(String value) {
        customUserAgent = value;
    }

    /** Creates raw HTTP connection with common settings and cookie support */
    public static HttpURLConnection openConnection(String urlString, boolean wait) throws IOException {
        if (cookieManager == null) {
            cookieManager = (CookieManager) CookieHandler.getDefault();
            if (cookieManager == null) {
                cookieManager = new CookieManager();
            }
            // ACCEPT_ALL stores cookies from any host.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }

        // This setting is static, so it affects every HttpURLConnection in the process.
        HttpURLConnection.setFollowRedirects(true);
        URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();

        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setDefaultUseCaches(true);
        connection.setUseCaches(true);
        connection.setInstanceFollowRedirects(true);

        // With the default values, waiting gives a 20 s connect and 450 s read timeout. Not
        // waiting gives 10 s and 150 s.
        int connectTimeout = 1000 * connectTimeoutSeconds;
        int readTimeout = 1000 * readTimeoutSeconds;
        if (wait) {
            connectTimeout = connectTimeout * 2;
            readTimeout = readTimeout * 15;
        }
        else {
            readTimeout = readTimeout * 5;
        }

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setAllowUserInteraction(false);
        connection.addRequestProperty("USER-AGENT", getUserAgent());
        return connection;
    }

    public static String loadWebString(String fileName, boolean wait, String charset) {
        return loadWebString(fileName, wait, charset, null);
    }

    public static String loadWebString(String fileName, boolean wait, String charset, List<String> headers) {
        // URLs containing "/shelfhelp/" are not logged.
        if (!fileName.contains("/shelfhelp/")) {
            AppLog.verbose("LOAD WEB STR", "Load From Web: " + fileName);
        }
        try {
            HttpURLConnection conn = openConnection(fileName, wait);
            return readResponse(conn, wait, charset, headers);
        } catch (Exception e) {
            AppLog.error("LOAD WEB STR", "Init Error: " + e.getMessage());
            return null;
        }
    }

    public static String uploadFile(String url, String charset, List<String> headers, String formPart, StorageFile file, List<String[]> params) {
        try {

            // A non-null formPart means a file upload, and that file must exist.
            if (formPart != null) {
                AppLog.verbose("cloud", "uploading file...." + formPart + "--" + file.getName());
                if (file == null || !file.exists()) {
                    throw new Exception("upload file not found");
                }
            }
            else {
                AppLog.verbose("cloud", "posting form, no file");
            }
            Uri u = null;
            // Without a file, the URL's query parameters are moved into form text fields and the
            // query is removed from the URL that is posted to.
            if (formPart == null) {
                u = Uri.parse(url);
                int q = url.indexOf("?");
                if (q > 0) {
                    url = url.substring(0, q);
                }
            }

            HttpURLConnection conn = openConnection(url, true);
            MultipartRequest request = new MultipartRequest(conn);
            if (params != null) {
                for (String[] p : params) {
                    if (p != null && p.length >= 2) {
                        request.addTextField(p[0], p[1]);
                    }
                }
            }
            if (u != null) {
                for (String p : u.getQueryParameterNames()) {
                    request.addTextField(p, u.getQueryParameter(p));
                }
            }
            if (file != null && formPart != null) {
                request.addFileField(formPart, file);
            }
            // The multipart body must be finished before readResponse asks for the response code.
            request.finish();
            return readResponse(request.connection, true, charset, headers);
        } catch (Exception ex) {
            AppLog.error("UPLOAD WEB FILE", "Error: " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }



    /** Each header has the form "Key: Value". */
    private static void addHeaders(HttpURLConnection conn, List<String> headers) {
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                String header = headers.get(i);
                // Each header is split at its first colon, so the value may contain colons. Key
                // and value are both trimmed.
                int seppos = header.indexOf(":");
                String hKey = header.substring(0, seppos).trim();
                String hVal = header.substring(seppos + 1).trim();
                conn.addRequestProperty(hKey, hVal);
            }
        }
    }

    private static String readResponse(HttpURLConnection conn, boolean wait, String charset, List<String> headers) {
        InputStream is = null;
        try {
            // Headers are added before getResponseCode because request properties cannot be set
            // once connected.
            addHeaders(conn, headers);

            boolean again = true;
            // Each Location hop uses one count, and looping continues while the count stays above
            // zero. After the fourth hop, the fourth target's body is read whatever its status. A
            // 301 or 302 with no Location has its own body read.
            int follow = 4;
            while (again) {
                again = false;;
                int responseCode = conn.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    String loc = conn.getHeaderField("Location");
                    if (loc != null && loc.length() > 0) {
                        AppLog.verbose("INFO", "redirect: " + loc);
                        conn = openConnection(loc, wait);
                        // the new request carries the caller's headers too
                        addHeaders(conn, headers);
                        again = true;
                        follow--;
                        if (follow > 0) {
                            continue;
                        }
                    }
                }
                Object content = conn.getContent();
                is = (InputStream) content;

                // extractCharset returns UTF-8 for a Content-Type with no charset parameter. The
                // caller's charset therefore applies only when the response has no Content-Type or
                // names an unsupported charset. ISO8859-1, then UTF-8, are the last fallbacks.
                String ctCharset = extractCharset(conn.getContentType());
                if (ctCharset != null && ctCharset.length() > 0 && Charset.isSupported(ctCharset)) {
                    charset = ctCharset;
                }
                if (charset == null || charset.length() == 0 || !Charset.isSupported(charset)) {
                    charset = "ISO8859-1"; //default
                }
                if (!Charset.isSupported(charset)) {
                    charset = "UTF-8";
                }

                InputStreamReader isr = new InputStreamReader(is, Charset.forName(charset));
                StringBuilder sb = new StringBuilder();
                int read;
                char[] buffer = new char[65536];
                // Reads in 64K-character chunks until the reader signals end of stream.
                while ((read = isr.read(buffer, 0, buffer.length)) > 0) {
                    sb.append(buffer, 0, read );
                }
                String resultStr = sb.toString();

                return resultStr;
            }
        }
        catch (Exception ex) {
            AppLog.verbose("LOAD WEB STR", "W/System - Load Error: " + ex.getMessage() + "\n" + conn.getURL());
            ex.printStackTrace();
            return null;
        }
        finally {
            // The stream is closed and the final connection disconnected on every path, including
            // the early returns.
            if (is != null)
                try {is.close();} catch(Exception ex){}
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    public static String getQueryParam(String url, String paramName) {
        String value = "";
        Pattern p = Pattern.compile("[&?]" + paramName + "[=](.*?)[&]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(url + "&");
        if (m.find()) {
            value = urlDecode(m.group(m.groupCount()));
        }
        return value;
    }

    public static String getUserAgent() {
        if (!CommonUtils.isNullOrBlank(customUserAgent)) {
            return customUserAgent;
        }
        return userAgent;
    }


}
