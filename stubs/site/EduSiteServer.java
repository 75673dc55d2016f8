// Stands in for the e-diary site edu.tatar.ru: serves the pages the app requests, built from edu-data.txt on every request.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class EduSiteServer {
    static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    // session cookie value -> login; only sessions issued by this running server are live
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final AtomicInteger counter = new AtomicInteger();
    static HttpsServer server;

    public static void main(String[] a) {
        start();
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("edu.keystore", "target/tls/edu.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.createContext("/", EduSiteServer::handle);
            s.start();
            server = s;
        } catch (BindException e) {
            // the port is taken: a copy of this server (another class loader or process) already runs
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            answer(x);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", e.toString());
        }
        x.close();
    }

    static void answer(HttpExchange x) throws IOException {
        // read in full first: a POST answered before its body is read can fail on the client
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        List<String[]> d = read();
        String path = x.getRequestURI().getPath();
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if (path.equals("/")) {
            html(x, "<form method=\"post\" action=\"/logon\">\n<input type=\"text\" name=\"login\">\n"
                    + "<input type=\"password\" name=\"password\">\n<input type=\"submit\" value=\"Войти\">\n</form>");
            return;
        }
        if (path.equals("/logon")) {
            Map<String, String> f = form(body);
            List<String[]> account = rows(d, "account", f.get("login"), f.get("password"));
            if (account.isEmpty()) {
                redirect(x, "/");
                return;
            }
            String session = account.get(0)[1] + "-" + counter.incrementAndGet();
            sessions.put(session, account.get(0)[1]);
            x.getResponseHeaders().add("Set-Cookie", "DNSID=" + session + "; path=/; HttpOnly");
            redirect(x, "/start/logon-process");
            return;
        }
        String login = null;
        for (String c : String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of())).split(";"))
            if (c.trim().startsWith("DNSID=")) login = sessions.get(c.trim().substring(6));
        List<String[]> account = rows(d, "account", login);
        if (account.isEmpty()) {
            // no live session: back to the logon page, as the site does when a session has expired
            redirect(x, "/");
            return;
        }
        String[] a = account.get(0);
        String elective = path.startsWith("/facultative/") ? elective(d, path.substring(13), Integer.parseInt(q.getOrDefault("page", "1"))) : null;
        if (path.equals("/start/logon-process")) redirect(x, "/user/anketa");
        else if (path.equals("/user/anketa"))
            html(x, "<table><tr><td>Имя:</td><td><strong>" + a[3] + "</strong></td></tr>\n<tr><td>Логин:</td><td>" + a[1] + "</td></tr></table>");
        else if (path.equals("/user/diary.xml") && a[4].equals("yes")) send(x, 200, "text/xml; charset=utf-8", diaryXml(d, a[1]));
        else if (path.equals("/user/diary/day"))
            html(x, day(d, a[1], q.containsKey("for") ? Instant.ofEpochSecond(Long.parseLong(q.get("for"))).atZone(ZoneId.systemDefault()).toLocalDate() : LocalDate.now()));
        else if (path.equals("/user/diary/term")) html(x, term(d, a[1], q.getOrDefault("term", "0")));
        else if (path.equals("/user/subscriptions/facultatives")) html(x, electives(d, a[1]));
        else if (elective != null) html(x, elective);
        else send(x, 404, "text/plain", "Not found");
    }

    static String day(List<String[]> d, String login, LocalDate date) {
        String day = date.toString();
        StringBuilder b = new StringBuilder("<h1>" + day + "</h1>\n<table class=\"main\">\n<tr style=\"text-align: center;\">"
                + "<th>Время</th><th>Предмет</th><th>Домашнее задание</th><th>Комментарий</th><th>Оценки</th></tr>\n");
        List<String[]> lessons = lessons(d, date);
        for (int i = 0; i < lessons.size(); i++) {
            String[] l = lessons.get(i);
            b.append("<tr style=\"text-align: center;\">\n<td style=\"vertical-align: middle;\">").append(l[2]).append("<br>-<br>").append(l[3]).append("</td>\n")
                    .append("<td style=\"vertical-align: middle;\">").append(l[4]).append("</td>\n")
                    .append("<td style=\"vertical-align: middle;\"><p>").append(join(at(d, "homework", lessons, i, day), 3, "<br>")).append("</p></td>\n")
                    .append("<td style=\"vertical-align: middle;\"><i>").append(esc(join(at(d, "note", lessons, i, login, day), 4, " "))).append("</i></td>\n")
                    .append("<td style=\"vertical-align: middle;\">");
            List<String[]> marks = at(d, "mark", lessons, i, login, day);
            if (!marks.isEmpty()) {
                b.append("<table><tr>");
                for (String[] m : marks) b.append("<td title=\"").append(esc(m[5])).append("\"><div>").append(m[4]).append("</div></td>");
                b.append("</tr></table>");
            }
            b.append("</td>\n</tr>\n");
        }
        return b.append("</table>").toString();
    }

    // the week before and after today, days with lessons only, at most 8 lessons a day
    static String diaryXml(List<String[]> d, String login) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><diary>\n");
        int month = 0;
        for (LocalDate date = LocalDate.now().minusDays(7); date.isBefore(LocalDate.now().plusDays(8)); date = date.plusDays(1)) {
            List<String[]> lessons = lessons(d, date);
            if (lessons.isEmpty()) continue;
            if (date.getMonthValue() != month) {
                b.append(month == 0 ? "" : "</page>\n").append("<page month=\"").append(MONTHS[date.getMonthValue() - 1]).append("\">\n");
                month = date.getMonthValue();
            }
            StringBuilder classes = new StringBuilder(), tasks = new StringBuilder(), marks = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                boolean lesson = i < lessons.size();
                classes.append("<class>").append(lesson ? lessons.get(i)[4] : "").append("</class>\n");
                tasks.append("<task>").append(lesson ? esc(join(at(d, "homework", lessons, i, date.toString()), 3, "<br>")) : "").append("</task>\n");
                marks.append("<mark>").append(lesson ? esc(join(at(d, "mark", lessons, i, login, date.toString()), 4, " ")) : "").append("</mark>\n");
            }
            b.append("<day date=\"").append(date.getDayOfMonth()).append("\">\n").append(classes)
                    .append("<tasks>\n").append(tasks).append("</tasks>\n<marks>\n").append(marks).append("</marks>\n</day>\n");
        }
        return b.append(month == 0 ? "" : "</page>\n").append("</diary>\n").toString();
    }

    // the term select with the asked term (term=0: the current one) selected, then that term's table
    static String term(List<String[]> d, String login, String code) {
        StringBuilder b = new StringBuilder("<select name=\"term\">");
        String[] t = null;
        for (String[] r : rows(d, "term")) {
            boolean selected = code.equals("0") ? r.length > 3 && r[3].equals("current") : r[1].equals(code);
            if (selected) t = r;
            b.append("<option value=\"").append(r[1]).append(selected ? "\" selected = \"selected\">" : "\">").append(esc(r[2])).append("</option>\n");
        }
        b.append("</select>\n");
        if (t == null) return b.toString();
        if (t[2].equals("Год")) {
            // one column per other term with its final marks, then the year's
            b.append("<table class=\"table\"><thead><tr><td>Предмет</td>");
            for (String[] r : rows(d, "term")) if (r != t) b.append("<td>").append(esc(r[2])).append("</td>");
            b.append("<td>Годовая оценка</td></tr></thead>\n<tbody>\n");
            List<String> subjects = new ArrayList<>();
            for (String[] r : rows(d, "termmark", login)) if (!subjects.contains(r[3])) subjects.add(r[3]);
            for (String s : subjects) {
                b.append("<tr><td>").append(esc(s)).append("</td>");
                for (String[] r : rows(d, "term")) if (r != t) b.append("<td>").append(join(rows(d, "termmark", login, r[1], s), 5, "")).append("</td>");
                b.append("<td>").append(join(rows(d, "termmark", login, t[1], s), 5, "")).append("</td></tr>\n");
            }
            return b.append("</tbody></table>").toString();
        }
        b.append("<table class=\"table term-marks\"><thead><tr><th>Предмет</th><th>Оценки</th><th>Средний балл</th><th></th><th>Итоговая оценка</th></tr></thead>\n<tbody>\n");
        List<String> all = new ArrayList<>(), finals = new ArrayList<>();
        for (String[] r : rows(d, "termmark", login, t[1])) {
            List<String> marks = r[4].isEmpty() ? List.of() : Arrays.asList(r[4].split(" +"));
            all.addAll(marks);
            finals.add(r[5]);
            b.append("<tr><td>").append(esc(r[3])).append("</td>");
            for (String m : marks) b.append("<td>").append(m).append("</td>");
            b.append("<td>").append(average(marks)).append("</td><td></td><td>").append(r[5]).append("</td></tr>\n");
        }
        return b.append("<tr><td>ИТОГО</td><td>").append(average(all)).append("</td><td></td><td>").append(average(finals)).append("</td></tr>\n</tbody></table>").toString();
    }

    static String electives(List<String[]> d, String login) {
        StringBuilder b = new StringBuilder("<h2>Факультативы, в которых я состою</h2>\n<ul>\n");
        for (String[] m : rows(d, "member", login))
            for (String[] e : rows(d, "elective", m[2]))
                b.append("<li><a href=\"https://edu.tatar.ru/facultative/").append(e[1]).append("\">").append(e[2]).append("</a></li>\n");
        return b.append("</ul>").toString();
    }

    // an elective's page with its comments, ten a page; null when there is no such elective
    static String elective(List<String[]> d, String id, int page) {
        List<String[]> found = rows(d, "elective", id);
        if (found.isEmpty()) return null;
        String[] e = found.get(0);
        List<String[]> files = rows(d, "file", id);
        StringBuilder b = new StringBuilder("<div class=\"community\"><div class=\"community_title\">\n<p><strong>Факультатив &laquo;").append(esc(e[2]))
                .append("&raquo;</strong></p>\n<p>Автор:").append(e[3]).append("</p>\n<p><a href=\"/user/subscriptions/facultatives\">Мои факультативы</a> <a href=\"/facultative/")
                .append(id).append("/leave\">Выйти из факультатива</a></p>\n</div></div>\n");
        String list = files(files, id, "0", "\n");
        if (!list.isEmpty()) b.append("<div class=\"attached_files\"><ul class=\"modernList\">\n").append(list).append("</ul></div>\n");
        b.append("<div class=\"description\">").append(e[4]).append("</div>\n<h2>Обсуждение темы факультатива</h2>\n");
        List<String[]> replies = rows(d, "reply", id);
        int from = (page - 1) * 10;
        if (from >= replies.size()) return b.append("<p>Нет комментариев</p>").toString();
        b.append("<div class=\"comments\">\n");
        for (int n = from; n < Math.min(from + 10, replies.size()); n++) {
            String[] r = replies.get(n);
            b.append("<div class=\"comment\"><strong>").append(r[2]).append("</strong> <span class=\"date\">").append(r[3])
                    .append("</span>\n<div class=\"comment_body\"><div id=\"comment").append(n + 1).append("\">").append(r[4]).append("</div>\n");
            list = files(files, id, String.valueOf(n + 1), "</li>\n");
            if (!list.isEmpty()) b.append("<div class=\"attached_files\"><ul class=\"modernList\">\n").append(list).append("</ul></div>\n");
            b.append("</div></div>\n");
        }
        return b.append("</div>").toString();
    }

    // the files of an elective (n = "0") or of its n-th comment; their links number the elective's file lines from 1
    static String files(List<String[]> files, String id, String n, String end) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < files.size(); k++)
            if (files.get(k)[2].equals(n))
                b.append("<li><a href=\"/facultative/").append(id).append("/file/").append(k + 1).append("\">").append(files.get(k)[3])
                        .append("</a> Размер: ").append(files.get(k)[4]).append(end);
        return b.toString();
    }

    static List<String[]> lessons(List<String[]> d, LocalDate date) {
        List<String[]> lessons = new ArrayList<>();
        for (String[] l : rows(d, "lesson")) if (l[1].indexOf('0' + date.getDayOfWeek().getValue()) >= 0) lessons.add(l);
        return lessons;
    }

    // the rows of one kind for lesson i of a day, matched by keys and the lesson's subject; a subject taught twice that day gets them at its first lesson
    static List<String[]> at(List<String[]> d, String kind, List<String[]> lessons, int i, String... keys) {
        String subject = lessons.get(i)[4];
        for (int j = 0; j < i; j++) if (lessons.get(j)[4].equals(subject)) return List.of();
        String[] k = Arrays.copyOf(keys, keys.length + 1);
        k[keys.length] = subject;
        return rows(d, kind, k);
    }

    // the data file's rows of one kind whose next fields equal keys
    static List<String[]> rows(List<String[]> d, String kind, String... keys) {
        List<String[]> found = new ArrayList<>();
        next:
        for (String[] r : d) {
            if (!r[0].equals(kind)) continue;
            for (int i = 0; i < keys.length; i++) if (r.length <= i + 1 || !r[i + 1].equals(keys[i])) continue next;
            found.add(r);
        }
        return found;
    }

    // lines "kind | field | field ...", '#' lines are comments; a field "today", "today-N" or "today+N" becomes that date (yyyy-mm-dd)
    static List<String[]> read() throws IOException {
        List<String[]> d = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("edu.data", "stubs/site/edu-data.txt")), UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.trim().split("\\s*\\|\\s*", -1);
            for (int i = 0; i < f.length; i++)
                if (f[i].matches("today([+-]\\d+)?")) f[i] = LocalDate.now().plusDays(f[i].length() > 5 ? Integer.parseInt(f[i].substring(5)) : 0).toString();
            d.add(f);
        }
        return d;
    }

    static String join(List<String[]> rows, int field, String separator) {
        return rows.stream().map(r -> r[field]).collect(Collectors.joining(separator));
    }

    static String average(List<String> marks) {
        int n = 0, sum = 0;
        for (String m : marks)
            if (m.matches("\\d+")) {
                n++;
                sum += Integer.parseInt(m);
            }
        return n == 0 ? "-" : String.format(Locale.ROOT, "%.2f", (double) sum / n);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String p : s.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
            }
        return m;
    }

    static void html(HttpExchange x, String body) throws IOException {
        send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Электронное образование</title></head><body>\n"
                + body + "\n</body></html>\n");
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
    }

    static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
    }
}
