// Stand-in for the app's events server (SOAP operations, /login/ and /register/ forms, images),
// which can't be had: own code written from the app's callers and the protocol they use.
// Runs on loopback on a free port; its events come from events.json next to this class on the
// class path; accounts, bookmarks, personal dates and settings are kept in memory per account.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class EventsServer {

    static final String[] TYPES = {"holiday", "event", "name", "birthdate", "folk_calendar"};
    // A new moon (2000-01-06 18:14 UTC) and the mean synodic month; a moon day is 1/30 of it
    static final long NEW_MOON = 947182440L;
    static final double MOON_DAY = 29.530588853 * 86400 / 30;
    // Moon times are shown by the app in GMT+3, so dates are counted there too
    static final ZoneId MSK = ZoneOffset.ofHours(3);

    static class Account {
        String hash;
        int id;
        JSONObject settings = new JSONObject();
        List<JSONObject> bookmarks = new ArrayList<>();
        List<JSONObject> personal = new ArrayList<>();
    }

    final HttpServer http;
    final JSONObject data;
    final Map<String, Account> accounts = new HashMap<>();
    int nextId = 1000;

    EventsServer() throws IOException, JSONException {
        try (InputStream in = EventsServer.class.getResourceAsStream("events.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static EventsServer start() {
        try {
            return new EventsServer();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String address() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = text(ex.getRequestBody().readAllBytes());
        String type = "text/plain; charset=utf-8";
        int code = 200;
        byte[] out;
        try {
            if (path.startsWith("/images/")) {
                out = png(path.hashCode());
                type = "image/png";
            } else if (path.equals("/login/") || path.equals("/register/")) {
                out = form(path, body).getBytes(StandardCharsets.UTF_8);
            } else if (ex.getRequestMethod().equals("POST")) {
                out = envelope(soap(body, ex.getRequestHeaders().getFirst("Cookie"))).getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
            } else {
                code = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    String form(String path, String body) throws Exception {
        Map<String, String> f = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String email = f.getOrDefault("email", "");
        String hash = md5(f.getOrDefault("password", ""));
        Account a = accounts.get(email);
        if (path.equals("/login/")) return a != null && a.hash.equals(hash) ? "ok" : "no user found";
        if (!email.contains("@")) return "illegal email";
        if (a != null) return "e-mail_taken";
        a = new Account();
        a.hash = hash;
        a.id = nextId++;
        a.settings.put("push_on_off", "1").put("push_time", "12:00").put("push_sound_on", "1");
        accounts.put(email, a);
        return "ok";
    }

    // The account named by the cookie login_remember=<email>;password_hash=<md5>
    Account account(String cookie) {
        if (cookie == null) return null;
        String email = null, hash = null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length < 2) continue;
            if (kv[0].equals("login_remember")) email = kv[1];
            if (kv[0].equals("password_hash")) hash = kv[1];
        }
        Account a = accounts.get(email);
        return a != null && a.hash.equals(hash) ? a : null;
    }

    String soap(String xml, String cookie) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Control chars (what writeBytes leaves of Cyrillic text) are not allowed in XML
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "?"))));
        Element op = firstElement(doc.getElementsByTagNameNS("*", "Body").item(0).getFirstChild());
        Map<String, String> arg = new HashMap<>();
        for (Element e = firstElement(op.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
            arg.put(e.getLocalName(), e.getTextContent().trim());
        }
        Account acc = account(cookie);
        switch (op.getLocalName()) {
            case "getEventsForPeriodByType":
                return period(arg.get("periodData"), arg.get("type"), acc);
            case "getEventByIdAndType":
                return eventById(Integer.parseInt(arg.get("id")), arg.get("type"));
            case "getNamesData": {
                JSONArray names = new JSONArray();
                for (JSONObject e : list("name")) {
                    names.put(new JSONObject().put("name", e.getString("name")).put("dates", e.getJSONArray("dates").toString()));
                }
                return names.toString();
            }
            case "getMoonData":
                return new JSONObject().put("days", data.getJSONArray("moon")).toString();
            default:
                break;
        }
        if (acc == null) return "false";
        switch (op.getLocalName()) {
            case "getSettings":
                return new JSONObject(acc.settings.toString()).put("user_id", String.valueOf(acc.id)).toString();
            case "saveSettings": {
                JSONObject s = new JSONObject(arg.get("settings"));
                for (String key : new String[] {"push_on_off", "push_time", "push_sound_on"}) {
                    if (s.has(key)) acc.settings.put(key, s.getString(key));
                }
                return "true";
            }
            case "getSelectedEvents":
                return bookmarks(acc).toString();
            case "setSelectedEvents":
                addBookmarks(acc, new JSONArray(arg.get("event")));
                return "true";
            case "addPersonalEvent": {
                JSONObject p = personalFrom(new JSONObject(arg.get("event")));
                for (JSONObject q : acc.personal) {
                    if (q.getInt("day") == p.getInt("day") && q.getInt("month") == p.getInt("month") && q.getString("title").equals(p.getString("title"))) {
                        return "Event already exists";
                    }
                }
                p.put("id", nextId++);
                acc.personal.add(p);
                return new JSONObject().put("success", "true").put("id", String.valueOf(p.getInt("id"))).toString();
            }
            case "editPersonalEvent": {
                JSONObject p = personalFrom(new JSONObject(arg.get("event")));
                for (int i = 0; i < acc.personal.size(); i++) {
                    if (acc.personal.get(i).getInt("id") == p.getInt("id")) {
                        acc.personal.set(i, p);
                        return "true";
                    }
                }
                return "false";
            }
            case "deletePersonalEvent": {
                int id = Integer.parseInt(arg.get("event"));
                if (acc.personal.removeIf(p -> p.optInt("id") == id) | acc.bookmarks.removeIf(b -> b.optInt("user_event_id") == id)) {
                    return "true";
                }
                return "event does not exist";
            }
            default:
                return "unknown operation " + op.getLocalName();
        }
    }

    static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    String period(String periodData, String type, Account acc) throws JSONException {
        JSONArray p = new JSONArray(periodData);
        LocalDate from = LocalDate.parse(p.getString(0));
        LocalDate to = LocalDate.parse(p.getString(1));
        if (to.isAfter(from.plusDays(366))) to = from.plusDays(366);
        JSONArray result = new JSONArray();
        if (type.equals("all")) {
            JSONObject all = new JSONObject();
            for (String t : TYPES) all.put(t, entries(t, from, to));
            result.put(all.put("moon", moon(from, to)));
        } else if (type.equals("moon")) {
            result.put(moon(from, to));
        } else if (type.equals("my")) {
            JSONObject mine = new JSONObject();
            for (LocalDate d = from; acc != null && !d.isAfter(to); d = d.plusDays(1)) {
                for (JSONObject q : acc.personal) {
                    if (q.getInt("day") != d.getDayOfMonth() || q.getInt("month") != d.getMonthValue() || mine.has("t_" + q.getInt("id"))) continue;
                    mine.put("t_" + q.getInt("id"), new JSONObject().put("id", String.valueOf(q.getInt("id"))).put("name", q.getString("title"))
                            .put("description", q.getString("comment")).put("date", isoDate(String.valueOf(d.getYear()), d))
                            .put("link", "").put("image_url", "").put("is_floating", "false"));
                }
            }
            result.put(mine.length() == 0 ? new JSONArray() : mine);
        } else if (data.has(type)) {
            result.put(entries(type, from, to));
        }
        return result.toString();
    }

    // H: {"t_<id>": event} of the entries of a type falling on a day from..to (first day wins)
    JSONObject entries(String type, LocalDate from, LocalDate to) throws JSONException {
        JSONObject h = new JSONObject();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            for (JSONObject e : list(type)) {
                String key = "t_" + e.getInt("id");
                if (!h.has(key) && fallsOn(e, d)) h.put(key, event(type, e, d));
            }
        }
        return h;
    }

    static boolean fallsOn(JSONObject e, LocalDate d) throws JSONException {
        if (e.optBoolean("every_day")) return true;
        for (String md : dates(e)) {
            String[] parts = md.split("-");
            if (Integer.parseInt(parts[parts.length - 2]) == d.getMonthValue() && Integer.parseInt(parts[parts.length - 1]) == d.getDayOfMonth()) {
                return true;
            }
        }
        return false;
    }

    static List<String> dates(JSONObject e) throws JSONException {
        List<String> dates = new ArrayList<>();
        JSONArray names = e.optJSONArray("dates");
        for (int i = 0; names != null && i < names.length(); i++) dates.add(names.getString(i));
        if (e.has("date")) dates.add(e.getString("date"));
        return dates;
    }

    // The event of an entry on day d: events and birthdates keep their historical year
    JSONObject event(String type, JSONObject e, LocalDate d) throws JSONException {
        String id = String.valueOf(e.getInt("id"));
        String year = String.valueOf(d.getYear());
        if (type.equals("event") || type.equals("birthdate")) {
            String date = e.getString("date");
            year = date.substring(0, date.lastIndexOf('-', date.lastIndexOf('-') - 1));
        }
        JSONObject o = new JSONObject().put("id", id).put("name", e.getString("name")).put("description", e.getString("description"))
                .put("date", isoDate(year, d)).put("link", address() + "/" + type + "/" + id)
                .put("image_url", address() + "/images/" + type + "-" + id + ".png").put("is_floating", "false");
        if (type.equals("holiday")) o.put("is_no_holiday", e.optBoolean("no_holiday") ? "true" : "false");
        if (type.equals("birthdate")) o.put("short_description", e.optString("short_description")).put("death_date", e.optString("death_date"));
        return o;
    }

    static String isoDate(String year, LocalDate d) {
        return year + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
    }

    // M: one entry a change of moon day within each day (MSK), with the number of the day begun
    JSONArray moon(LocalDate from, LocalDate to) throws JSONException {
        JSONArray m = new JSONArray();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            long start = d.atStartOfDay(MSK).toEpochSecond();
            for (long k = (long) Math.ceil((start - NEW_MOON) / MOON_DAY); NEW_MOON + k * MOON_DAY < start + 86400; k++) {
                String number = String.valueOf(Math.floorMod(k, 30) + 1);
                m.put(new JSONObject().put("date", isoDate(String.valueOf(d.getYear()), d)).put("number_day", number)
                        .put("link", address() + "/moon/" + number).put("change_day_time", String.valueOf(Math.round(NEW_MOON + k * MOON_DAY))));
            }
        }
        return m;
    }

    String eventById(int id, String type) throws JSONException {
        LocalDate today = LocalDate.now();
        for (JSONObject e : list(type)) {
            if (e.getInt("id") != id) continue;
            LocalDate d = today;
            if (!e.optBoolean("every_day")) {
                String[] parts = dates(e).get(0).split("-");
                d = LocalDate.of(today.getYear(), Integer.parseInt(parts[parts.length - 2]), Integer.parseInt(parts[parts.length - 1]));
            }
            JSONObject o = event(type, e, d);
            return new JSONObject().put("description", o.getString("description")).put("image_url", o.getString("image_url"))
                    .put("url", o.getString("link")).put("is_no_holiday", o.optString("is_no_holiday", "false"))
                    .put("is_floating", o.getString("is_floating")).put("date", o.getString("date"))
                    .put("short_description", o.optString("short_description")).put("death_date", o.optString("death_date")).toString();
        }
        for (Account a : accounts.values()) {
            for (JSONObject q : a.personal) {
                if (type.equals("my") && q.getInt("id") == id) {
                    return new JSONObject().put("description", q.getString("comment")).put("image_url", "").put("url", "")
                            .put("is_no_holiday", "false").put("is_floating", "false")
                            .put("date", today.getYear() + "-" + q.getInt("month") + "-" + q.getInt("day"))
                            .put("short_description", "").put("death_date", "").toString();
                }
            }
        }
        return "";
    }

    List<JSONObject> list(String type) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = data.optJSONArray(type);
        for (int i = 0; a != null && !type.equals("moon") && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    JSONObject find(String type, int id) throws JSONException {
        for (JSONObject e : list(type)) {
            if (e.getInt("id") == id) return e;
        }
        return null;
    }

    JSONArray bookmarks(Account acc) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject b : acc.bookmarks) {
            JSONObject e = find(b.getString("type_of_event"), b.getInt("id"));
            out.put(new JSONObject().put("id", String.valueOf(b.getInt("id"))).put("type_of_event", b.getString("type_of_event"))
                    .put("user_event_id", String.valueOf(b.getInt("user_event_id"))).put("date", b.getJSONArray("date").toString())
                    .put("name", e == null ? "" : e.getString("name")).put("short_description", e == null ? "" : e.optString("short_description"))
                    .put("no_holiday", e != null && e.optBoolean("no_holiday") ? "1" : "0"));
        }
        return out;
    }

    // Adds each bookmark once per id and type; a name day's dates are replaced by the ones sent
    void addBookmarks(Account acc, JSONArray sent) throws JSONException {
        for (int i = 0; i < sent.length(); i++) {
            JSONObject s = sent.getJSONObject(i);
            int id = s.getInt("id");
            String type = s.getString("type_of_event");
            JSONArray dates = s.optJSONArray("date");
            if (dates == null) {
                dates = new JSONArray();
                JSONObject e = find(type, id);
                LocalDate today = LocalDate.now();
                for (String md : e == null || e.optBoolean("every_day") ? List.of(today.getMonthValue() + "-" + today.getDayOfMonth()) : dates(e)) {
                    String[] parts = md.split("-");
                    dates.put(String.format("%02d-%02d", Integer.parseInt(parts[parts.length - 1]), Integer.parseInt(parts[parts.length - 2])));
                }
            }
            JSONObject b = null;
            for (JSONObject old : acc.bookmarks) {
                if (old.getInt("id") == id && old.getString("type_of_event").equals(type)) b = old;
            }
            if (b == null) {
                b = new JSONObject().put("id", id).put("type_of_event", type).put("user_event_id", nextId++);
                acc.bookmarks.add(b);
            } else if (!s.has("date")) {
                continue;
            }
            b.put("date", dates);
        }
    }

    static JSONObject personalFrom(JSONObject sent) throws JSONException {
        JSONObject p = new JSONObject().put("day", sent.getInt("day")).put("month", sent.getInt("month"))
                .put("title", sent.optString("title")).put("comment", sent.optString("comment"));
        if (sent.has("id")) p.put("id", sent.getInt("id"));
        return p;
    }

    // No whitespace between elements; non-ASCII as character references, so any charset reads it
    static String envelope(String text) {
        StringBuilder sb = new StringBuilder("<Envelope><Body><xResponse><return>");
        text.codePoints().forEach(c -> sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c > 126 ? "&#" + c + ";" : String.valueOf((char) c)));
        return sb.append("</return></xResponse></Body></Envelope>").toString();
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // A small checked picture, its colour taken from the path
    static byte[] png(int seed) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) img.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? seed & 0xFFFFFF : 0xEEEEEE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
