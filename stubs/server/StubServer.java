import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Craigslist sites, post/images/www.craigslist.org and freegeoip.net (stubs/README.md).
 * Every answer is computed from the request and the listings in stubs/server/data/*.json, which are
 * re-read when they change. Run from the project root: java stubs/server/StubServer.java
 */
public class StubServer {
    static final int PAGE_SIZE = 25;
    static final ZoneId ZONE = ZoneId.systemDefault();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("EEE dd MMM h:mma", Locale.US);
    /** Relative ages in the data ("2h") count back from this moment. */
    static final Instant ANCHOR = Instant.now().truncatedTo(ChronoUnit.MINUTES);

    static Path root, base, dataDir, assetsDir;
    static String dataSignature = null;
    static volatile Data data = new Data();
    /** Listings flagged through post.craigslist.org while this server runs, as "<data file>#<id>". */
    static final Set<String> flagged = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        root = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        base = root.resolve("stubs/server");
        dataDir = base.resolve("data");
        assetsDir = root.resolve("src/main/assets");
        data();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(base.resolve("stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        Path pidFile = base.resolve("server.pid");
        Files.writeString(pidFile, ProcessHandle.current().pid() + "\n");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (Files.readString(pidFile).trim().equals(Long.toString(ProcessHandle.current().pid()))) {
                    Files.delete(pidFile);
                }
            } catch (IOException ignored) {
            }
        }));
        System.out.println("stub server on 127.0.0.1:80 and :443, data " + dataDir);
    }

    // ---------------------------------------------------------------- requests

    static class Answer {
        int code;
        String type;
        byte[] body;
        String location;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Answer html(int code, String html) {
            return new Answer(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    static class Request {
        String host, path, remote, scheme;
        Map<String, String> query = new LinkedHashMap<>();

        String q(String name) {
            return query.get(name);
        }

        String site() {
            return host.substring(0, host.length() - ".craigslist.org".length());
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Answer answer;
        Request r = new Request();
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            r.host = host;
            r.scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            // The request target as sent: "//fb/..." stays a path (java.net.URI would take "fb" for a host).
            String target = ex.getRequestURI().toString();
            r.path = target.indexOf('?') < 0 ? target : target.substring(0, target.indexOf('?'));
            r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    r.query.putIfAbsent(name, value);
                }
            }
            answer = route(r, data());
        } catch (Throwable t) {
            t.printStackTrace();
            answer = Answer.html(500, page("error", "<p>" + esc(String.valueOf(t)) + "</p>"));
        }
        System.out.println(ex.getRequestMethod() + " " + r.scheme + "://" + r.host + ex.getRequestURI() + " -> " + answer.code);
        ex.getResponseHeaders().set("Content-Type", answer.type);
        if (answer.location != null) ex.getResponseHeaders().set("Location", answer.location);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(answer.code, head ? -1 : answer.body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer.body);
            }
        }
        ex.close();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static final Pattern AD_PATH = Pattern.compile("^/(?:([a-z]+)/)?([a-z]+)/(\\d+)\\.html$");
    static final Pattern CONTACT_PATH = Pattern.compile("^/+(reply|fb)/[^/]+/([a-z]+)/(\\d+)/?$");
    static final Pattern IMAGE_PATH = Pattern.compile("^/(.+)_(\\d+)x(\\d+)c?\\.jpg$");

    static Answer route(Request r, Data d) {
        if (r.host.equals("freegeoip.net")) {
            if (r.path.equals("/json") || r.path.startsWith("/json/")) return geoIp(r, d);
            return notFound(r);
        }
        if (!r.host.endsWith(".craigslist.org")) return notFound(r);
        if (r.host.equals("images.craigslist.org")) return image(r, d);
        // While data/BLOCKED exists, every request to a craigslist host other than the image host
        // gets the 403 page, whoever sends it and however often. On the real site, a block follows
        // an address's own traffic.
        if (Files.exists(dataDir.resolve("BLOCKED"))) return blocked(r, d);
        switch (r.host) {
            case "post.craigslist.org":
                return r.path.equals("/") && r.q("postingID") != null ? flag(r, d) : notFound(r);
            case "www.craigslist.org":
                return r.path.equals("/about/terms.of.use") ? terms() : notFound(r);
            case "accounts.craigslist.org":
                return notFound(r);
            default:
        }
        if (r.path.startsWith("/search/")) return search(r, d);
        Matcher m = CONTACT_PATH.matcher(r.path);
        if (m.matches()) return contact(r, d, m.group(1), Long.parseLong(m.group(3)));
        m = AD_PATH.matcher(r.path);
        if (m.matches()) return adPage(r, d, m.group(1), m.group(2), Long.parseLong(m.group(3)));
        return notFound(r);
    }

    static Answer notFound(Request r) {
        return Answer.html(404, page("page not found", "<h2>Page not found</h2><p>" + esc(r.host + r.path) + "</p>"));
    }

    // ---------------------------------------------------------------- search

    static Answer search(Request r, Data d) {
        String[] segs = r.path.substring("/search/".length()).split("/");
        String category, area = "";
        if (segs.length >= 2 && !d.isCategory(segs[0]) && d.isCategory(segs[1])) {
            area = segs[0];   // the site's own order, /search/<area>/<category>
            category = segs[1];
        } else {
            category = segs[0];
            if (segs.length >= 2) area = segs[1];
        }
        List<Listing> found = new ArrayList<>();
        for (Listing l : d.listings) {
            if (matches(r, d, l, category, area)) found.add(l);
        }
        String sort = r.q("sort") == null ? "date" : r.q("sort");
        Comparator<Listing> byDate = Comparator.comparing((Listing l) -> l.posted).thenComparing(l -> l.id);
        if (sort.equals("priceasc") || sort.equals("pricedsc")) {
            Comparator<Listing> byPrice = Comparator.comparing(l -> l.price);
            if (sort.equals("pricedsc")) byPrice = byPrice.reversed();
            List<Listing> priced = new ArrayList<>(), unpriced = new ArrayList<>();
            for (Listing l : found) (l.price != null ? priced : unpriced).add(l);
            priced.sort(byPrice.thenComparing(byDate.reversed()));
            unpriced.sort(byDate.reversed());
            found = priced;
            found.addAll(unpriced);
        } else {
            found.sort(byDate.reversed());
        }
        int start = 0;
        try {
            if (r.q("s") != null) start = Math.max(0, Integer.parseInt(r.q("s")));
        } catch (NumberFormatException ignored) {
        }
        int total = found.size();
        List<Listing> page = found.subList(Math.min(start, total), Math.min(start + PAGE_SIZE, total));
        String title = r.site() + " craigslist " + (area.isEmpty() ? "" : area + " ") + d.categoryName(category);
        return "rss".equals(r.q("format")) ? rss(r, title, page) : resultsPage(r, title, page, start, total);
    }

    static final Set<String> SEARCH_PARAMS = Set.of("query", "sort", "srchType", "hasPic", "postedToday",
            "minAsk", "maxAsk", "s", "format", "userid");

    static boolean matches(Request r, Data d, Listing l, String category, String area) {
        if (l.removed() != null) return false;
        if (!l.site.equals(r.site())) return false;
        if (!area.isEmpty() && !area.equals(l.area)) return false;
        if (!d.categoryIncludes(category, l.category)) return false;
        String query = r.q("query");
        if (query != null && !query.trim().isEmpty()) {
            String text = "T".equalsIgnoreCase(r.q("srchType")) ? l.title : l.title + " " + l.body;
            if (!Query.matches(query, text)) return false;
        }
        if (r.q("hasPic") != null && !r.q("hasPic").equals("0") && l.images.isEmpty()) return false;
        if (r.q("postedToday") != null && !r.q("postedToday").equals("0")
                && !l.posted.atZone(ZONE).toLocalDate().equals(LocalDate.now(ZONE))) return false;
        Long min = number(r.q("minAsk")), max = number(r.q("maxAsk"));
        if (min != null && (l.price == null || l.price < min)) return false;
        if (max != null && (l.price == null || l.price > max)) return false;
        if (r.q("userid") != null && !r.q("userid").equals(l.poster)) return false;
        for (Map.Entry<String, String> p : r.query.entrySet()) {
            if (!SEARCH_PARAMS.contains(p.getKey()) && !attributeMatches(d, l, p.getKey(), p.getValue())) return false;
        }
        return true;
    }

    /**
     * A category attribute as a filter: min_X / max_X bound the listing's X (number or yyyy-MM-dd date),
     * a boolean asks for a true value ("0" means no filter), a date (yyyy-MM-dd) takes listings dated
     * that day or before, text is looked for as words, anything else must be equal. Parameters that name no attribute are ignored.
     */
    static boolean attributeMatches(Data d, Listing l, String name, String value) {
        if (value.isEmpty()) return true;
        String key = name;
        int bound = 0;
        if (name.startsWith("min_") || name.startsWith("max_")) {
            bound = name.startsWith("min_") ? 1 : -1;
            key = name.substring(4);
        }
        if (!d.isAttribute(key) && !d.isAttribute(name)) return true;
        String type = d.attributeType(key);
        Object have = l.attributes.get(key);
        if (bound == 0 && ("boolean".equals(type) || have instanceof Boolean)) {
            boolean wanted = !(value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off"));
            return !wanted || Boolean.TRUE.equals(have) || "1".equals(String.valueOf(have));
        }
        if (have == null) return false;
        String haveText = have instanceof Number ? String.valueOf(((Number) have).longValue()) : String.valueOf(have);
        if (bound != 0 || "date".equals(type)) {
            if (bound == 0) bound = -1;   // a move-in date: listings available by then
            int cmp;
            Long a = number(haveText), b = number(value);
            if (a != null && b != null) cmp = Long.compare(a, b);
            else cmp = haveText.compareTo(value);
            return bound > 0 ? cmp >= 0 : cmp <= 0;
        }
        if ("text".equals(type) || (type == null && number(value) == null && !(have instanceof Number))) {
            return Query.matches(value, haveText);
        }
        return haveText.equalsIgnoreCase(value);
    }

    static Long number(String s) {
        if (s == null) return null;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Craigslist-style query: words must all appear, "a|b" or "a | b" gives either, "-word" excludes, "word*" is a prefix, quotes hold a phrase. */
    static class Query {
        static boolean matches(String query, String text) {
            String words = " " + normalize(text) + " ";
            List<List<String>> groups = new ArrayList<>();
            List<String> excluded = new ArrayList<>();
            boolean or = false;
            Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(query.replace('(', ' ').replace(')', ' '));
            while (m.find()) {
                String token = m.group(1) != null ? m.group(1) : m.group(2);
                if (token.equals("|")) {
                    or = true;
                    continue;
                }
                if (m.group(1) == null && token.startsWith("-") && token.length() > 1) {
                    excluded.add(token.substring(1));
                    continue;
                }
                List<String> alternatives = new ArrayList<>();
                for (String t : m.group(1) != null ? new String[] {token} : token.split("\\|")) {
                    if (!t.isEmpty()) alternatives.add(t);
                }
                if (alternatives.isEmpty()) {
                    or = token.endsWith("|");
                    continue;
                }
                if ((or || token.startsWith("|")) && !groups.isEmpty()) groups.get(groups.size() - 1).addAll(alternatives);
                else groups.add(alternatives);
                or = token.endsWith("|");
            }
            for (String word : excluded) {
                if (has(words, word)) return false;
            }
            for (List<String> group : groups) {
                boolean any = false;
                for (String word : group) any |= has(words, word);
                if (!any) return false;
            }
            return true;
        }

        static boolean has(String words, String word) {
            boolean prefix = word.endsWith("*");
            String w = normalize(prefix ? word.substring(0, word.length() - 1) : word);
            if (w.isEmpty()) return true;
            return words.contains(" " + w + (prefix ? "" : " "));
        }

        static String normalize(String s) {
            return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        }
    }

    static Answer rss(Request r, String title, List<Listing> page) {
        String self = r.scheme + "://" + r.host + r.path + (r.query.isEmpty() ? "" : "?" + queryString(r.query));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rdf:RDF xmlns=\"http://purl.org/rss/1.0/\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:enc=\"http://purl.oclc.org/net/rss_2.0/enc#\">\n")
                .append(" <channel rdf:about=\"").append(esc(self)).append("\">\n")
                .append("  <title>").append(esc(title)).append("</title>\n")
                .append("  <link>").append(esc(self)).append("</link>\n")
                .append("  <description/>\n")
                .append("  <dc:language>en-us</dc:language>\n")
                .append("  <items>\n   <rdf:Seq>\n");
        for (Listing l : page) sb.append("    <rdf:li rdf:resource=\"").append(esc(l.url())).append("\"/>\n");
        sb.append("   </rdf:Seq>\n  </items>\n </channel>\n");
        for (Listing l : page) {
            String itemTitle = l.title + (l.hood.isEmpty() ? "" : " (" + l.hood + ")") + (l.price == null ? "" : " " + l.priceText());
            sb.append(" <item rdf:about=\"").append(esc(l.url())).append("\">\n")
                    .append("  <title>").append(cdata(esc(itemTitle))).append("</title>\n")
                    .append("  <link>").append(esc(l.url())).append("</link>\n")
                    .append("  <description>").append(cdata(esc(bodyHtml(l.body)))).append("</description>\n")
                    .append("  <dc:date>").append(ISO.format(l.posted.atZone(ZONE))).append("</dc:date>\n")
                    .append("  <dc:language>en-us</dc:language>\n")
                    .append("  <dc:source>").append(esc(l.url())).append("</dc:source>\n")
                    .append("  <dc:type>text</dc:type>\n");
            if (!l.images.isEmpty()) {
                sb.append("  <enc:enclosure resource=\"").append(esc(imageUrl(l.images.get(0), "300x300")))
                        .append("\" type=\"image/jpeg\"/>\n");
            }
            sb.append(" </item>\n");
        }
        sb.append("</rdf:RDF>\n");
        return new Answer(200, "application/rss+xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Answer resultsPage(Request r, String title, List<Listing> page, int start, int total) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"search-legend\"><span class=\"rangeFrom\">").append(page.isEmpty() ? 0 : start + 1)
                .append("</span> - <span class=\"rangeTo\">").append(start + page.size())
                .append("</span> / <span class=\"totalcount\">").append(total).append("</span></div>\n");
        sb.append("<div class=\"content\" id=\"sortable-results\">\n<ul class=\"rows\">\n");
        for (Listing l : page) {
            String href = l.path();
            ZonedDateTime posted = l.posted.atZone(ZONE);
            sb.append("<li class=\"result-row\" data-pid=\"").append(l.id).append("\">\n");
            if (l.images.isEmpty()) {
                sb.append(" <a href=\"").append(href).append("\" class=\"result-image gallery empty\"></a>\n");
            } else {
                List<String> ids = new ArrayList<>();
                for (String image : l.images) ids.add("1:" + image);
                sb.append(" <a href=\"").append(href).append("\" class=\"result-image gallery\" data-ids=\"")
                        .append(esc(String.join(",", ids))).append("\"></a>\n");
            }
            sb.append(" <p class=\"result-info\">\n")
                    .append("  <time class=\"result-date\" datetime=\"").append(SHORT.format(posted)).append("\" title=\"")
                    .append(SHOWN.format(posted)).append("\">").append(DateTimeFormatter.ofPattern("MMM d", Locale.US).format(posted)).append("</time>\n")
                    .append("  <a href=\"").append(href).append("\" data-id=\"").append(l.id)
                    .append("\" class=\"result-title hdrlnk\">").append(esc(l.title)).append("</a>\n")
                    .append("  <span class=\"result-meta\">\n");
            if (l.price != null) sb.append("   <span class=\"result-price\">").append(esc(l.priceText())).append("</span>\n");
            if (!l.hood.isEmpty()) sb.append("   <span class=\"result-hood\"> (").append(esc(l.hood)).append(")</span>\n");
            sb.append("  </span>\n </p>\n</li>\n");
        }
        sb.append("</ul>\n</div>\n");
        return Answer.html(200, page(title, sb.toString()));
    }

    // ---------------------------------------------------------------- ad page, reply, contact

    static Answer adPage(Request r, Data d, String area, String category, long id) {
        Listing l = d.byId.get(id);
        if (l == null || !l.site.equals(r.site())) return notFound(r);
        if (!l.category.equals(category) || !l.area.equals(area == null ? "" : area)) {
            Answer moved = Answer.html(301, page("moved", "<a href=\"" + esc(l.url()) + "\">moved</a>"));
            moved.location = l.url();
            return moved;
        }
        String removed = l.removed();
        if (removed != null) {
            String sentence;
            switch (removed) {
                case "deleted": sentence = "This posting has been deleted by its author."; break;
                case "expired": sentence = "This posting has expired."; break;
                default: sentence = "This posting has been flagged for removal.";
            }
            return Answer.html(200, page(r.site() + " craigslist", "<section class=\"body\"><div class=\"removed\"><h2>"
                    + sentence + "</h2></div>\n<p>post id: " + l.id + "</p></section>"));
        }
        String where = l.area.isEmpty() ? r.site().substring(0, 3) : l.area;
        StringBuilder sb = new StringBuilder();
        sb.append("<section class=\"body\">\n<section class=\"dateReplyBar\">\n")
                .append(" <a id=\"replylink\" href=\"reply/").append(where).append('/').append(l.category).append('/').append(l.id)
                .append("\">reply</a>\n</section>\n");
        sb.append("<h2 class=\"postingtitle\"><span class=\"postingtitletext\"><span id=\"titletextonly\">").append(esc(l.title)).append("</span>");
        if (l.price != null) sb.append(" <span class=\"price\">").append(esc(l.priceText())).append("</span>");
        if (!l.hood.isEmpty()) sb.append("<small> (").append(esc(l.hood)).append(")</small>");
        sb.append("</span></h2>\n<section class=\"userbody\">\n");
        if (!l.images.isEmpty()) {
            sb.append("<figure class=\"iw\">\n <div id=\"thumbs\">\n");
            int n = 1;
            for (String image : l.images) {
                sb.append("  <a id=\"").append(n).append("_thumb_").append(esc(image)).append("\" class=\"thumb\" href=\"")
                        .append(esc(imageUrl(image, "600x450"))).append("\" title=\"").append(n++).append("\"><img alt=\"\" src=\"")
                        .append(esc(imageUrl(image, "50x50c"))).append("\"></a>\n");
            }
            sb.append(" </div>\n</figure>\n");
        }
        sb.append("<div class=\"mapAndAttrs\">\n");
        if (l.lat != null && l.lng != null) {
            sb.append(" <div class=\"mapbox\">\n  <div id=\"map\" class=\"viewposting\" data-latitude=\"").append(l.lat)
                    .append("\" data-longitude=\"").append(l.lng).append("\" data-accuracy=\"").append(l.accuracy).append("\"></div>\n");
            if (!l.address.isEmpty()) sb.append("  <div class=\"mapaddress\">").append(esc(l.address)).append("</div>\n");
            sb.append(" </div>\n");
        }
        if (!l.attributes.isEmpty()) {
            sb.append(" <p class=\"attrgroup\">\n");
            for (Map.Entry<String, Object> a : l.attributes.entrySet()) {
                String shown = d.attributeText(a.getKey(), a.getValue());
                if (shown != null) sb.append("  <span>").append(shown).append("</span>\n");
            }
            sb.append(" </p>\n");
        }
        if (l.poster != null) {
            sb.append(" <p class=\"attrgroup\"><span class=\"otherpostings\"><a href=\"/search/").append(d.rootCode(l.category))
                    .append("?userid=").append(esc(URLEncoder.encode(l.poster, StandardCharsets.UTF_8)))
                    .append("\">more ads by this user</a></span></p>\n");
        }
        sb.append("</div>\n<section id=\"postingbody\">\n<div class=\"print-information print-qrcode-container\"><p class=\"print-qrcode-label\">QR Code Link to This Post</p><div class=\"print-qrcode\" data-location=\"")
                .append(esc(l.url())).append("\"></div></div>\n").append(bodyHtml(l.body));
        if (l.phone != null) {
            sb.append("<br>\n<a href=\"/fb/").append(where).append('/').append(l.category).append('/').append(l.id)
                    .append("\" class=\"showcontact\" title=\"click to show contact info\" rel=\"nofollow\">show contact info</a>");
        }
        sb.append("\n</section>\n<div class=\"postinginfos\">\n <p class=\"postinginfo\">post id: ").append(l.id).append("</p>\n")
                .append(" <p class=\"postinginfo reveal\">posted: <time class=\"date timeago\" datetime=\"").append(ISO.format(l.posted.atZone(ZONE)))
                .append("\">").append(SHORT.format(l.posted.atZone(ZONE))).append("</time></p>\n");
        if (l.updated != null) {
            sb.append(" <p class=\"postinginfo reveal\">updated: <time class=\"date timeago\" datetime=\"").append(ISO.format(l.updated.atZone(ZONE)))
                    .append("\">").append(SHORT.format(l.updated.atZone(ZONE))).append("</time></p>\n");
        }
        sb.append("</div>\n</section>\n</section>\n");
        String title = l.title + (l.price == null ? "" : " - " + l.priceText()) + (l.hood.isEmpty() ? "" : " (" + l.hood + ")");
        return Answer.html(200, page(title, sb.toString()));
    }

    static Answer contact(Request r, Data d, String kind, long id) {
        Listing l = d.byId.get(id);
        if (l == null || !l.site.equals(r.site()) || l.removed() != null) return notFound(r);
        StringBuilder sb = new StringBuilder();
        if (kind.equals("reply")) {
            sb.append("<div class=\"reply_options\">\n");
            if (l.name != null) sb.append(" <b>contact name:</b><ul><li>").append(esc(l.name)).append("</li></ul>\n");
            if (l.phone != null) {
                String tel = l.phone.replaceAll("\\D", "");
                sb.append(" <b>call:</b><ul><li><a href=\"tel:").append(tel).append("\">&#9742; ").append(esc(l.phone)).append("</a></li></ul>\n")
                        .append(" <b>text:</b><ul><li><a href=\"sms:").append(tel).append("\">&#9993; ").append(esc(l.phone)).append("</a></li></ul>\n");
            }
            if (l.email != null) {
                String mailto = "mailto:" + l.email + "?subject=" + urlEncode(l.title) + "&body=" + urlEncode(l.url());
                sb.append(" <b>email:</b><ul><li><a href=\"").append(esc(mailto)).append("\">").append(esc(l.email)).append("</a></li></ul>\n");
            }
            if (l.phone == null && l.email == null) sb.append(" <p>no replies by phone or e-mail: see the posting</p>\n");
            sb.append("</div>\n");
            return Answer.html(200, page("reply to " + l.title, sb.toString()));
        }
        if (l.phone == null) return notFound(r);
        sb.append("<section class=\"posting_body\">\n").append(bodyHtml(l.body)).append("<br>\n")
                .append("call or text ").append(l.name != null ? esc(l.name) + " at " : "").append(esc(l.phone));
        if (l.email != null) sb.append("<br>\ne-mail: ").append(esc(l.email));
        sb.append("\n</section>\n");
        return Answer.html(200, page(l.title, sb.toString()));
    }

    static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---------------------------------------------------------------- flag, images, geo-IP, blocked, terms

    static final Map<String, String> FLAGS = Map.of("15", "spam/overpost", "16", "miscategorized", "28", "prohibited", "9", "best of craigslist");

    static Answer flag(Request r, Data d) {
        Long id = number(r.q("postingID"));
        Listing l = id == null ? null : d.byId.get(id);
        if (l == null) return notFound(r);
        String code = r.q("flagCode") == null ? "" : r.q("flagCode");
        String reason = FLAGS.get(code);
        if (reason == null) return Answer.html(400, page("flag", "<p>unknown flag code " + esc(code) + "</p>"));
        if (!code.equals("9")) flagged.add(l.key());
        return Answer.html(200, page("thanks for flagging", "<h2>thanks for flagging</h2><p>posting " + id
                + " (" + esc(l.title) + ") flagged as " + esc(reason) + "</p>"));
    }

    static String imageUrl(String image, String size) {
        return "http://images.craigslist.org/" + image + "_" + size + ".jpg";
    }

    /**
     * Draws a picture instead of serving a stored photo: a background and an oval, coloured from
     * the name's hash. The size comes from the path, with each side clamped to 1..1200, so
     * "_600x450" gives 600 by 450. A trailing c, as in 50x50c, changes nothing here, and names
     * that no listing uses give 404.
     */
    static Answer image(Request r, Data d) {
        Matcher m = IMAGE_PATH.matcher(r.path);
        if (!m.matches() || !d.images.contains(m.group(1))) return notFound(r);
        int w = Math.min(1200, Math.max(1, Integer.parseInt(m.group(2))));
        int h = Math.min(1200, Math.max(1, Integer.parseInt(m.group(3))));
        int hash = m.group(1).hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((hash & 0xff) / 255f, 0.6f, 0.8f)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(Color.HSBtoRGB(((hash >> 8) & 0xff) / 255f, 0.5f, 0.95f)));
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Answer(200, "image/jpeg", out.toByteArray());
    }

    /**
     * Every address gets the same location fields from the data files, where the real service
     * looks each address up. Only "ip" follows the request: it is taken from the path after
     * /json/, or else from the caller's address.
     */
    static Answer geoIp(Request r, Data d) {
        Map<String, Object> geo = new LinkedHashMap<>();
        String asked = r.path.length() > "/json/".length() ? decode(r.path.substring("/json/".length())) : r.remote;
        geo.put("ip", asked);
        geo.putAll(d.geoIp);
        return new Answer(200, "application/json", Json.write(geo).getBytes(StandardCharsets.UTF_8));
    }

    static Answer blocked(Request r, Data d) {
        return Answer.html(403, page("blocked", "<p>This IP has been automatically blocked.<br>\nIf you have questions, please email: "
                + esc(d.blockedContact) + "</p>\n<p>your IP: " + esc(r.remote) + "</p>"));
    }

    /**
     * A fixed one-paragraph page in place of the real terms text.
     */
    static Answer terms() {
        return Answer.html(200, page("craigslist | about | terms of use", "<h1>craigslist terms of use</h1>\n"
                + "<p>Use of this stand-in site is subject to the same terms as craigslist.org.</p>"));
    }

    // ---------------------------------------------------------------- markup helpers

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + esc(title) + "</title>\n</head>\n<body>\n"
                + body + "\n</body>\n</html>\n";
    }

    /** HTML/XML escape; everything outside ASCII becomes a character reference, so any charset reads it. */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(c -> {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c < 128) sb.append((char) c);
                    else sb.append("&#").append(c).append(';');
            }
        });
        return sb.toString();
    }

    static String cdata(String s) {
        return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    static String bodyHtml(String body) {
        return esc(body).replace("\n", "<br>\n");
    }

    static String queryString(Map<String, String> query) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> e : query.entrySet()) parts.add(urlEncode(e.getKey()) + "=" + urlEncode(e.getValue()));
        return String.join("&", parts);
    }

    // ---------------------------------------------------------------- data

    static class Listing {
        long id;
        String source, site, area, category, title, hood, body, address, phone, email, name, poster, status;
        Long price;
        Double lat, lng;
        int accuracy;
        Instant posted, updated;
        List<String> images = new ArrayList<>();
        Map<String, Object> attributes = new LinkedHashMap<>();

        String path() {
            return (area.isEmpty() ? "" : "/" + area) + "/" + category + "/" + id + ".html";
        }

        String url() {
            return "https://" + site + ".craigslist.org" + path();
        }

        String priceText() {
            return "$" + price;
        }

        /** deleted, expired or flagged (in the data or through the flag page), else null. */
        String removed() {
            if (status != null && !status.isEmpty() && !status.equals("active")) return status;
            return flagged.contains(key()) ? "flagged" : null;
        }

        /** A flag stays with the listing of that data file, not with another file's listing of the same id. */
        String key() {
            return source + "#" + id;
        }
    }

    static class Data {
        List<Listing> listings = new ArrayList<>();
        Map<Long, Listing> byId = new HashMap<>();
        Set<String> images = new HashSet<>();
        Map<String, Object> geoIp = new LinkedHashMap<>();
        String blockedContact = "";
        /** category code -> class; root (class-wide) code -> class. */
        Map<String, Integer> categoryClass = new HashMap<>();
        Map<Integer, String> rootCodes = new HashMap<>();
        Map<String, String> categoryNames = new HashMap<>();
        /** attribute id -> {name, type, options: value -> display} from the app's assets. */
        Map<String, Map<String, Object>> attributes = new HashMap<>();

        boolean isCategory(String code) {
            return categoryClass.containsKey(code) || rootCodes.containsValue(code);
        }

        /** A class's root code (sss, hhh ...) takes every category of its class. */
        boolean categoryIncludes(String searched, String listingCategory) {
            if (searched.equals(listingCategory)) return true;
            for (Map.Entry<Integer, String> root : rootCodes.entrySet()) {
                if (root.getValue().equals(searched)) return root.getKey().equals(categoryClass.get(listingCategory));
            }
            return false;
        }

        String rootCode(String category) {
            String root = rootCodes.get(categoryClass.get(category));
            return root != null ? root : category;
        }

        String categoryName(String code) {
            return categoryNames.getOrDefault(code, code);
        }

        boolean isAttribute(String id) {
            if (attributes.containsKey(id)) return true;
            for (Listing l : listings) if (l.attributes.containsKey(id)) return true;
            return false;
        }

        String attributeType(String id) {
            Map<String, Object> a = attributes.get(id);
            return a == null ? null : (String) a.get("type");
        }

        /** The ad page's "name: <b>value</b>" for an attribute, with the names and option texts of the assets. */
        @SuppressWarnings("unchecked")
        String attributeText(String id, Object value) {
            Map<String, Object> a = attributes.get(id);
            String name = a != null && a.get("name") != null ? (String) a.get("name") : id.replace('_', ' ');
            if (value instanceof Boolean || (a != null && "boolean".equals(a.get("type")))) {
                boolean yes = Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value));
                return yes ? esc(name) : null;
            }
            String text = value instanceof Number ? String.valueOf(((Number) value).longValue()) : String.valueOf(value);
            if (a != null && a.get("options") != null) {
                text = ((Map<String, String>) a.get("options")).getOrDefault(text, text);
            }
            return esc(name) + ": <b>" + esc(text) + "</b>";
        }
    }

    /** Re-reads data/*.json and the app's category assets when any of them changed. */
    static synchronized Data data() {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(dataDir, "*.json")) {
            for (Path p : dir) files.add(p);
        } catch (IOException e) {
            System.err.println("cannot list " + dataDir + ": " + e);
        }
        Collections.sort(files);
        files.add(assetsDir.resolve("category_classes.json"));
        files.add(assetsDir.resolve("categories.json"));
        StringBuilder sig = new StringBuilder();
        for (Path p : files) {
            try {
                sig.append(p).append(':').append(Files.getLastModifiedTime(p).toMillis()).append(':').append(Files.size(p)).append(';');
            } catch (IOException e) {
                sig.append(p).append(":-;");
            }
        }
        if (sig.toString().equals(dataSignature)) return data;
        try {
            data = load(files.subList(0, files.size() - 2));
            System.out.println("loaded " + data.listings.size() + " listings from " + (files.size() - 2) + " file(s)");
        } catch (Exception e) {
            System.err.println("data not loaded, keeping the previous data: " + e);
        }
        dataSignature = sig.toString();
        return data;
    }

    @SuppressWarnings("unchecked")
    static Data load(List<Path> files) throws IOException {
        Data d = new Data();
        Map<String, List<String>> classesInData = new LinkedHashMap<>();
        for (Path file : files) {
            Object json = Json.parse(Files.readString(file));
            List<Object> listings;
            if (json instanceof List) {
                listings = (List<Object>) json;
            } else {
                Map<String, Object> top = (Map<String, Object>) json;
                if (top.get("geoip") != null) d.geoIp.putAll((Map<String, Object>) top.get("geoip"));
                if (top.get("blockedContact") != null) d.blockedContact = (String) top.get("blockedContact");
                if (top.get("classes") != null) {
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) top.get("classes")).entrySet()) {
                        classesInData.put(e.getKey(), (List<String>) (List<?>) e.getValue());
                    }
                }
                listings = top.get("listings") == null ? List.of() : (List<Object>) top.get("listings");
            }
            for (Object o : listings) {
                Listing l = listing((Map<String, Object>) o, file);
                Listing earlier = d.byId.get(l.id);
                if (earlier != null) {
                    System.err.println(file + ": listing " + l.id + " given before in " + earlier.source + ", this one is used");
                    d.listings.remove(earlier);
                }
                d.listings.add(l);
                d.byId.put(l.id, l);
                d.images.addAll(l.images);
            }
        }
        if (!readAssets(d)) {
            int cls = 1;
            for (Map.Entry<String, List<String>> e : classesInData.entrySet()) {
                d.rootCodes.put(cls, e.getKey());
                for (String code : e.getValue()) d.categoryClass.put(code, cls);
                cls++;
            }
        }
        return d;
    }

    static Listing listing(Map<String, Object> m, Path file) throws IOException {
        Listing l = new Listing();
        l.source = file.getFileName().toString();
        try {
            l.id = ((Number) m.get("id")).longValue();
            l.site = (String) m.get("site");
            l.area = str(m, "area", "");
            l.category = (String) m.get("category");
            l.title = (String) m.get("title");
            if (l.site == null || l.category == null || l.title == null) throw new IOException("site, category and title are needed");
            l.hood = str(m, "hood", "");
            l.body = str(m, "body", "");
            l.address = str(m, "address", "");
            l.phone = str(m, "phone", null);
            l.email = str(m, "email", null);
            l.name = str(m, "name", null);
            l.poster = str(m, "poster", null);
            l.status = str(m, "status", null);
            l.price = m.get("price") == null ? null : ((Number) m.get("price")).longValue();
            l.lat = m.get("lat") == null ? null : ((Number) m.get("lat")).doubleValue();
            l.lng = m.get("lng") == null ? null : ((Number) m.get("lng")).doubleValue();
            l.accuracy = m.get("accuracy") == null ? 10 : ((Number) m.get("accuracy")).intValue();
            l.posted = time(m.get("posted"));
            l.updated = m.get("updated") == null ? null : time(m.get("updated"));
            if (m.get("images") != null) for (Object i : (List<?>) m.get("images")) l.images.add((String) i);
            if (m.get("attributes") != null) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) m.get("attributes")).entrySet()) l.attributes.put((String) e.getKey(), e.getValue());
            }
        } catch (RuntimeException e) {
            throw new IOException(file + ": listing " + m.get("id") + ": " + e, e);
        }
        return l;
    }

    static String str(Map<String, Object> m, String key, String fallback) {
        Object v = m.get(key);
        return v == null ? fallback : v.toString();
    }

    /** "90m", "5h", "3d", "2w" back from the server's start, or an ISO date-time. */
    static Instant time(Object value) {
        String s = String.valueOf(value).trim();
        Matcher m = Pattern.compile("^(\\d+)([mhdw])$").matcher(s);
        if (m.matches()) {
            long n = Long.parseLong(m.group(1));
            switch (m.group(2)) {
                case "m": return ANCHOR.minus(n, ChronoUnit.MINUTES);
                case "h": return ANCHOR.minus(n, ChronoUnit.HOURS);
                case "d": return ANCHOR.minus(n, ChronoUnit.DAYS);
                default: return ANCHOR.minus(7 * n, ChronoUnit.DAYS);
            }
        }
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException e) {
            return java.time.LocalDateTime.parse(s).atZone(ZONE).toInstant();
        }
    }

    /** Category classes, names and attributes from src/main/assets, when the app has them. */
    @SuppressWarnings("unchecked")
    static boolean readAssets(Data d) {
        Path classesFile = assetsDir.resolve("category_classes.json"), categoriesFile = assetsDir.resolve("categories.json");
        if (!Files.exists(classesFile) || !Files.exists(categoriesFile)) return false;
        try {
            List<Object> roots = (List<Object>) Json.parse(Files.readString(classesFile));
            List<Object> categories = (List<Object>) Json.parse(Files.readString(categoriesFile));
            for (Object o : roots) {
                Map<String, Object> c = (Map<String, Object>) o;
                int cls = c.get("class") == null ? 1 : ((Number) c.get("class")).intValue();
                String code = c.get("code") == null ? "sss" : (String) c.get("code");
                if (!code.isEmpty()) d.rootCodes.put(cls, code);
                attributesOf(d, c);
            }
            // An entry that is not an ad category (sss "All For Sale") stands for its whole class.
            for (Object o : categories) {
                Map<String, Object> c = (Map<String, Object>) o;
                int cls = c.get("class") == null ? 1 : ((Number) c.get("class")).intValue();
                String code = c.get("code") == null ? "sss" : (String) c.get("code");
                if (code.isEmpty()) continue;
                if (Boolean.TRUE.equals(c.get("adCategory"))) d.categoryClass.put(code, cls);
                else d.rootCodes.putIfAbsent(cls, code);
                d.categoryNames.put(code, str(c, "name", code));
                attributesOf(d, c);
            }
            return true;
        } catch (Exception e) {
            System.err.println("category assets not read: " + e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    static void attributesOf(Data d, Map<String, Object> category) {
        if (!(category.get("attributes") instanceof List)) return;
        for (Object o : (List<Object>) category.get("attributes")) {
            Map<String, Object> a = (Map<String, Object>) o;
            Map<String, Object> info = new HashMap<>();
            info.put("name", a.get("name"));
            info.put("type", a.get("type"));
            if (a.get("options") instanceof List) {
                Map<String, String> options = new HashMap<>();
                for (Object opt : (List<Object>) a.get("options")) {
                    Map<String, Object> option = (Map<String, Object>) opt;
                    options.put(String.valueOf(option.get("value")), String.valueOf(option.get("option")));
                }
                info.put("options", options);
            }
            d.attributes.put((String) a.get("id"), info);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true/false/null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.error("trailing text");
            return v;
        }

        RuntimeException error(String what) {
            int line = 1;
            for (int k = 0; k < i && k < s.length(); k++) if (s.charAt(k) == '\n') line++;
            return new IllegalArgumentException("JSON " + what + " at line " + line);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    m.put(key, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return list;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected '" + c + "'");
            if (n.matches("-?\\d+")) return Long.parseLong(n);
            return Double.parseDouble(n);
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw error("expected '" + c + "'");
            i++;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (o instanceof Map) {
                List<String> parts = new ArrayList<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) parts.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                return "{" + String.join(",", parts) + "}";
            }
            if (o instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object v : (List<?>) o) parts.add(write(v));
                return "[" + String.join(",", parts) + "]";
            }
            StringBuilder sb = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
