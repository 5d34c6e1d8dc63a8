/*
 * Logs into the site with a username and password from the command line, then walks each search
 * URL read from urls.txt and follows its result pages until none remain. Each person on a page is
 * looked up by numeric id in a local H2 table. Ids not yet stored are recorded there and appended
 * to linkedin.csv as name, headline and profile link. The session cookies gathered at login are
 * held in a static map and sent with every search request, so login must finish before search
 * runs.
 */
package com.telmetro.linkedin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppLinked {

    /**
     * Opened once in main before any lookup and closed after the last URL; insert and checkId use
     * it and fail if it is unset.
     */
    private static Connection sqlConnection;
    /**
     * Starts with the home page cookies, then gains those set by the login response; every search
     * request sends the whole map.
     */
    private static Map<String, String> cookies = new HashMap<String, String>();
    /**
     * Base for the login pages and for turning relative profile and next-page links into absolute
     * ones; the linkedin.url system property overrides it.
     */
    private static final String SITE = System.getProperty("linkedin.url", "https://www.linkedin.com");

    public static void main(String[] args) throws Exception {
        // args must hold at least two entries, else this throws before any network or database
        // work.
        String username = args[0];
        String password = args[1];
        System.out.println("Start process");

        Class.forName("org.h2.Driver");
        // creating db connection to check exist profile id
        sqlConnection = DriverManager.getConnection("jdbc:h2:./db/linkedin;INIT=create table if not exists linkedin(id int)", "sa", "");

        // The home page is fetched first so its login form's hidden fields and its cookies can be
        // sent with the login post.
        org.jsoup.Connection connection = buildConnection(SITE + "/");
        Document document = connection.get();
        cookies = connection.response().cookies();
        // login with username/password
        connection = buildConnection(SITE + "/uas/login-submit").cookies(cookies).referrer(SITE + "/");

        // Each hidden input of the login form is copied into the post, carrying whatever values
        // the form expects alongside the credentials.
        Elements hiddens = document.select("form#login input[type=hidden]");
        for (Element element : hiddens) {
            connection.data(element.attr("name"), element.attr("value"));
        }
        // set username/password
        connection.data("session_key", username);
        connection.data("session_password", password);
        connection.data("signin", "Sign In");
        //post request
        document = connection.post();
        //check login success
        if (!document.text().contains("Sign Out")) {
            // Success is judged only by the page text containing "Sign Out"; otherwise the
            // returned page goes to stderr and nothing is searched.
            System.out.println("login failed , check your account and try in browser");
            System.err.println(document);
            return;
        }
        // Post-login cookies are added on top of the home page ones, and any with the same name
        // replace them.
        cookies.putAll(connection.response().cookies());

        // Lines come back trimmed, non-blank and without duplicates; an unreadable file gives an
        // empty list and no searches run.
        List<String> urls = FileHelper.readFile("urls.txt");
        for (String url : urls) {
            System.out.println(" " + url);
            // A failure on one URL, including any of its later pages, is printed and the loop
            // moves on to the next URL.
            try {
                search(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sqlConnection.close();
        System.out.println("Finished process");
    }

    /**
     * Fetches one results page, reads the JSON embedded in a code element, handles each person,
     * then calls itself on the next page URL, so one top-level call covers every page and the
     * recursion depth equals the page count.
     */
    private static void search(String url) throws IOException {
        Document document = buildConnection(url).cookies(cookies).get();
        // The JSON sits inside an HTML comment, so the comment markers are stripped before
        // parsing, and one literal escaped sequence is rewritten to a fixed number so the text
        // parses.
        String code = document.select("code[id=voltron_srp_main-content]").html().replaceAll("<!--", "").replaceAll("-->", "").replaceAll(Matcher.quoteReplacement(":\\u002d1"), ":721");
        JSONObject object = new JSONObject(code).getJSONObject("content").getJSONObject("page").getJSONObject("voltron_unified_search_json").getJSONObject("search");
        // A page without a results key stops here, and its pagination is not followed.
        if (!object.has("results")) {
            return;
        }
        JSONArray persons = object.getJSONArray("results");
        for (int i = 0; i < persons.length(); i++) {
            JSONObject person = persons.getJSONObject(i).getJSONObject("person");
            int id = person.getInt("id");
            String name = String.valueOf(id);
            // The name falls back to the id as text when fmt_name is missing; the headline and
            // link fields have no fallback and throw if absent, ending this URL.
            if (person.has("fmt_name"))
                name = Jsoup.parse(person.getString("fmt_name")).text();
            // These fields hold HTML fragments; Jsoup.parse(...).text() keeps only their visible
            // text.
            String des = Jsoup.parse(person.getString("fmt_headline")).text();
            String link = Jsoup.parse(person.getString("link_nprofile_view_3")).text();
            if (!link.startsWith("http")) {
                link = SITE + link;
            }
            // Known ids are skipped, so rerunning the same URLs adds only new people to the CSV.
            if (checkId(id)) {
                System.out.println("   " + name + " existed");
            } else {
                System.out.println("    add " + name);
                // The id is stored before the CSV row is written, so later runs skip it even if
                // the write fails.
                insert(id);
                FileHelper.write("linkedin.csv", name, des, link);
            }
        }

        if (object.getJSONObject("baseData").has("resultPagination")) {
            JSONObject resultPagination = object.getJSONObject("baseData").getJSONObject("resultPagination");

            if (resultPagination.has("nextPage")) {

                String nextPage = resultPagination.getJSONObject("nextPage").getString("pageURL");
                if (!nextPage.startsWith("http")) {
                    nextPage = SITE + nextPage;
                }
                System.out.println("  " + nextPage);
                // Locals are cleared before recursing so this page's parsed data is not held while
                // the deeper call runs.
                document = null;
                object = null;
                persons = null;
                resultPagination = null;
                code = "";
                search(nextPage);
            }
        } else if (persons.length() == 0) {
            // Reached only when the search has no pagination data and its results array is empty.
            System.out.println("no result");
        }

    }

    /**
     * Every request sends a fixed desktop browser user agent and waits up to 100000 milliseconds.
     */
    public static org.jsoup.Connection buildConnection(String url) {
        return Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:26.0) Gecko/20100101 Firefox/26.0").timeout(100000);
    }

    /**
     * Errors are printed and swallowed, so a failed insert leaves the id unrecorded while the
     * caller still writes the CSV row.
     */
    private static void insert(int id) {
        try {
            // The connection URL creates the linkedin table, with its single id column, when missing.
            PreparedStatement ps = sqlConnection.prepareStatement("insert into linkedin values(?)");
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when at least one row has the id; on any exception it prints the error and returns
     * false, so the person is treated as new.
     */
    private static boolean checkId(int id) {
        try {
            int count = 0;
            PreparedStatement ps = sqlConnection.prepareStatement("select count(*) from linkedin where id=?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            ps.close();
            if (count > 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
