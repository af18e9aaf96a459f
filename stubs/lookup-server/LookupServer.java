package com.evvinia.lib.shelfapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the online lookup sites, which cannot be had here (run by the tests, or by hand
 * with `java stubs/lookup-server/LookupServer.java PORT stubs/lookup-server/catalogue.tsv`). It serves
 * the catalogue in stubs/lookup-server/catalogue.tsv on 127.0.0.1:
 * <ul>
 * <li>GET /lookup?code=C : the item with code C in the app's source-1 text format (rows split on
 * "$@R$", columns on "[!]", fields as column_id/column_index/value_text lines); an unknown code
 * gets 404.</li>
 * <li>GET /search?q=words : every item whose title, contributors or code hold all the words, as a
 * tab-separated list, "FOUND\tn" then one "ITEM\tcode\ttitle\tcontributors\timage\tlink" line each.</li>
 * <li>GET /image/C.jpg : a cover picture drawn for item C.</li>
 * </ul>
 * Start: java stubs/lookup-server/LookupServer.java [port] [catalogue]
 */
public class LookupServer {

    private final HttpServer server;
    private final List<String[]> items = new ArrayList<String[]>();

    public LookupServer(int port, File catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) continue;
            String[] f = (line + "\t\t\t\t\t\t").split("\t", -1);
            items.add(new String[]{f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), f[5].trim(), f[6].trim()});
        }
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lookup", ex -> lookup(ex));
        server.createContext("/search", ex -> search(ex));
        server.createContext("/image/", ex -> image(ex));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String[] find(String code) {
        String c = code.replace("-", "").trim();
        for (String[] it : items) if (it[0].equalsIgnoreCase(c)) return it;
        return null;
    }

    private static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return "";
        for (String p : q.split("&")) {
            int e = p.indexOf('=');
            if (e > 0 && p.substring(0, e).equals(name)) {
                return URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private void lookup(HttpExchange ex) throws IOException {
        String[] it = find(param(ex, "code"));
        if (it == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String u = "[|-U-|]";
        StringBuilder sb = new StringBuilder();
        // header: two leading entries, then the detail column names
        sb.append("item").append(u).append("data").append(u).append("column_id").append(u).append("column_index")
                .append(u).append("value_numeric").append(u).append("value_text").append(u).append("lookup_value_text");
        field(sb, 11, 1, it[0]);
        field(sb, 2, 1, it[1]);
        String[] names = it[2].split(";");
        for (int i = 0; i < names.length; i++) field(sb, 15, i + 1, names[i].trim());
        field(sb, 4, 1, it[3]);
        field(sb, 16, 1, it[4]);
        field(sb, 13, 1, it[5]);
        field(sb, 17, 1, it[6]);
        field(sb, 5, 1, "http://" + host(ex) + "/image/" + it[0] + ".jpg");
        // user, item number, "-" = no cloud image, image name, fields
        String row = "local[!]" + (items.indexOf(it) + 1) + "[!]-[!][!]" + sb + "$@R$";
        send(ex, 200, "text/plain; charset=utf-8", row.getBytes(StandardCharsets.UTF_8));
    }

    private static void field(StringBuilder sb, int columnId, int index, String text) {
        if (text.length() == 0) return;
        String u = "[|-U-|]";
        sb.append("[|-Y-|]").append(columnId).append(u).append(index).append(u).append(u).append(text).append(u);
    }

    private void search(HttpExchange ex) throws IOException {
        String[] words = param(ex, "q").toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String[] it : items) {
            String hay = (it[0] + " " + it[1] + " " + it[2]).toLowerCase(Locale.ROOT);
            boolean all = words.length > 0 && words[0].length() > 0;
            for (String w : words) if (!hay.contains(w)) all = false;
            if (!all) continue;
            n++;
            sb.append("ITEM\t").append(it[0]).append('\t').append(it[1]).append('\t').append(it[2].replace(";", " & "))
                    .append("\t/image/").append(it[0]).append(".jpg\t/lookup?code=").append(it[0]).append('\n');
        }
        send(ex, 200, "text/plain; charset=utf-8", ("FOUND\t" + n + "\n" + sb).getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/image/".length());
        String[] it = find(name.replace(".jpg", ""));
        if (it == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(240, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((it[0].hashCode() & 0xff) / 255f, 0.5f, 0.7f));
        g.fillRect(0, 0, 240, 360);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 20));
        g.drawString(it[1], 12, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString(it[2].replace(";", ", "), 12, 320);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/lookup-server/catalogue.tsv");
        LookupServer s = new LookupServer(port, data);
        System.out.println("lookup server on http://127.0.0.1:" + s.getPort() + "/ (" + s.items.size() + " items)");
    }
}
