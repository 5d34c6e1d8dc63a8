// Stand-in for the LinkedIn site, for trying and testing AppLinked on loopback; not LinkedIn itself.
// It serves one account and the people in people.csv (id,name,headline; an empty name is a hidden
// member) through the home page, the login POST and the search pages that AppLinked reads.
// Start: java stubs/LinkedInStub.java PORT EMAIL PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class LinkedInStub {
    static final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    static List<String[]> people = new ArrayList<>();
    static String email, password;

    public static void main(String[] args) throws Exception {
        email = args[1];
        password = args[2];
        Path data = Path.of(System.getProperty("jdk.launcher.sourcefile")).resolveSibling("people.csv");
        for (String line : Files.readAllLines(data)) {
            people.add(line.split(",", 3));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LinkedInStub::handle);
        server.start();
        System.out.println("LinkedIn stand-in on http://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> cookies = parse(ex.getRequestHeaders().getFirst("Cookie"), ";\\s*");
        boolean signedIn = sessions.contains(cookies.get("session"));
        String body;
        if (path.equals("/") && ex.getRequestMethod().equals("GET")) {
            body = signInPage(ex);
        } else if (path.equals("/uas/login-submit") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
            String token = form.get("csrfToken");
            if (email.equals(form.get("session_key")) && password.equals(form.get("session_password"))
                    && token != null && token.equals(cookies.get("csrf"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                body = "<html><body><p>Welcome</p><a href=\"/logout\">Sign Out</a></body></html>";
            } else {
                body = signInPage(ex);
            }
        } else if (path.equals("/vsearch/p") && ex.getRequestMethod().equals("GET")) {
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), "&");
            body = signedIn ? search(query.getOrDefault("keywords", ""), Integer.parseInt(query.getOrDefault("page_num", "1"))) : signInPage(ex);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static String signInPage(HttpExchange ex) {
        String token = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", "csrf=" + token + "; Path=/");
        return "<html><body><form id=\"login\" action=\"/uas/login-submit\" method=\"post\">"
                + "<input type=\"hidden\" name=\"csrfToken\" value=\"" + token + "\">"
                + "<input type=\"hidden\" name=\"source_app\" value=\"\">"
                + "<input name=\"session_key\"><input type=\"password\" name=\"session_password\">"
                + "<input type=\"submit\" name=\"signin\" value=\"Sign In\"></form></body></html>";
    }

    static String search(String keyword, int page) {
        String k = keyword.toLowerCase(Locale.ROOT);
        List<String[]> matches = new ArrayList<>();
        for (String[] p : people) {
            if ((p[1] + "," + p[2]).toLowerCase(Locale.ROOT).contains(k)) {
                matches.add(p);
            }
        }
        StringBuilder search = new StringBuilder("{");
        if (!matches.isEmpty()) {
            StringJoiner results = new StringJoiner(",", "\"results\":[", "],");
            for (String[] p : matches.subList(Math.min((page - 1) * 10, matches.size()), Math.min(page * 10, matches.size()))) {
                String name = p[1].isEmpty() ? "" : "\"fmt_name\":" + json(bold(p[1], k)) + ",";
                results.add("{\"person\":{\"id\":" + p[0] + "," + name + "\"fmt_headline\":" + json(bold(p[2], k))
                        + ",\"link_nprofile_view_3\":" + json("/profile/view?id=" + p[0] + "&amp;authType=name") + "}}");
            }
            search.append(results);
        }
        search.append("\"baseData\":{");
        if (matches.size() > 10) {
            search.append("\"resultPagination\":{");
            if (page * 10 < matches.size()) {
                search.append("\"nextPage\":{\"pageURL\":" + json("/vsearch/p?keywords="
                        + URLEncoder.encode(keyword, StandardCharsets.UTF_8) + "&page_num=" + (page + 1)) + "}");
            }
            search.append("}");
        }
        search.append("}}");
        return "<html><body><code id=\"voltron_srp_main-content\"><!--{\"content\":{\"page\":{\"voltron_unified_search_json\":{\"search\":"
                + search + "}}}}--></code></body></html>";
    }

    static String bold(String text, String k) {
        int at = text.toLowerCase(Locale.ROOT).indexOf(k);
        return at < 0 || k.isEmpty() ? text : text.substring(0, at) + "<b>" + text.substring(at, at + k.length()) + "</b>" + text.substring(at + k.length());
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parse(String text, String separator) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split(separator)) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
