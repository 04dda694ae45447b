// A plain stand-in for the app's servers (sync service and its sign-in, download host, quotes,
// licence server), written from the app's callers: ActivityCloudBrowser, utils/SydezaSync,
// DataBase.DownloadProvidersThread, SydezaFinanceApplication.DownloadSaleThread, StoreManager.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server on 127.0.0.1 for all the app's servers; the app reaches it through the setting
 * Utils.SERVER_URL. Sync data lives in the data folder: tokens.properties (account = token) and
 * sync/&lt;account&gt;/&lt;database id&gt;/ with the database's name, history/&lt;id&gt;-&lt;date ms&gt; (one
 * full copy per upload) and parts/&lt;part name&gt;. The download host's files and the rates the
 * quotes are computed from are read from stubs/localserver/files (paths from the project root).
 */
public class LocalServer {
    private static final File FILES = new File("stubs/localserver/files");
    private static final Pattern ACCOUNT = Pattern.compile("[\\w@+-][\\w.@+-]*");
    private static final Pattern PART = Pattern.compile("-?\\d+\\.\\d+");

    private final HttpServer mServer;
    private final File mData;
    private final Properties mTokens = new Properties();

    private LocalServer(File dataFolder, int port) throws IOException {
        mData = dataFolder;
        mData.mkdirs();
        File tokens = new File(mData, "tokens.properties");
        if (tokens.exists())
            try (Reader in = Files.newBufferedReader(tokens.toPath(), StandardCharsets.UTF_8)) {
                mTokens.load(in);
            }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    /** Serves the data folder on the port (0: any free port). */
    public static LocalServer start(File dataFolder, int port) throws IOException {
        return new LocalServer(dataFolder, port);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Arguments: data folder, port. */
    public static void main(String[] args) throws IOException {
        LocalServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving on http://127.0.0.1:" + server.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/sign-in")) {
            signIn(exchange, query);
        } else if (path.startsWith("/downloads/")) {
            File file = new File(FILES, path.substring("/downloads/".length()));
            if (!file.getParentFile().equals(FILES) || !file.isFile()) send(exchange, 404, "text/plain", "Not found");
            else send(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
        } else if (path.equals("/quotes")) {
            quotes(exchange, query);
        } else if (path.equals("/android-ipn")) {
            send(exchange, 403, "text/plain", "Refused");
        } else {
            sync(exchange, path.substring(1));
        }
    }

    /**
     * Without an account, a page that asks for one; with one, the redirect to the app's deep link
     * with the account and its token (made at the first sign-in) and the app's state sent back as it
     * came. No licence key is ever handed.
     */
    private void signIn(HttpExchange exchange, Map<String, String> query) throws IOException {
        String account = query.get("account");
        if (account == null || !ACCOUNT.matcher(account).matches()) {
            StringBuilder page = new StringBuilder("<html><body><h1>Sign in to the sync service</h1>"
                    + "<form method=\"get\" action=\"/sign-in\">");
            for (Map.Entry<String, String> e : query.entrySet())
                if (!e.getKey().equals("account"))
                    page.append("<input type=\"hidden\" name=\"").append(html(e.getKey()))
                            .append("\" value=\"").append(html(e.getValue())).append("\">");
            page.append("Account: <input name=\"account\"> <input type=\"submit\" value=\"Sign in\">"
                    + "</form></body></html>");
            send(exchange, 200, "text/html; charset=utf-8", page.toString());
            return;
        }
        String token;
        synchronized (mTokens) {
            token = mTokens.getProperty(account);
            if (token == null) {
                token = UUID.randomUUID().toString();
                mTokens.setProperty(account, token);
                try (Writer out = Files.newBufferedWriter(new File(mData, "tokens.properties").toPath(), StandardCharsets.UTF_8)) {
                    mTokens.store(out, "sync accounts and their tokens");
                }
            }
        }
        String link = "com.sydeza.finance://cloud?account=" + URLEncoder.encode(account, "UTF-8")
                + "&token=" + URLEncoder.encode(token, "UTF-8")
                + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "");
        exchange.getResponseHeaders().set("Location", link);
        send(exchange, 302, "text/html; charset=utf-8",
                "<html><body><a href=\"" + html(link) + "\">Open the app</a></body></html>");
    }

    /** The rates of the symbols (all if none) in units of base, from rates against one currency. */
    private void quotes(HttpExchange exchange, Map<String, String> query) throws IOException {
        Properties rates = new Properties();
        try (InputStream in = new FileInputStream(new File(FILES, "rates.properties"))) {
            rates.load(in);
        }
        String base = query.getOrDefault("base", "");
        if (rates.getProperty(base) == null) {
            send(exchange, 404, "text/plain", "Unknown currency: " + base);
            return;
        }
        double baseRate = Double.parseDouble(rates.getProperty(base));
        String symbols = query.get("symbols");
        List<String> codes = symbols == null || symbols.isEmpty()
                ? new ArrayList<>(rates.stringPropertyNames()) : Arrays.asList(symbols.split(","));
        StringBuilder json = new StringBuilder("{\"base\":" + quote(base) + ",\"rates\":{");
        for (String code : codes) {
            String rate = rates.getProperty(code);
            if (rate == null) continue;
            if (json.charAt(json.length() - 1) != '{') json.append(',');
            json.append(quote(code)).append(':').append(Double.parseDouble(rate) / baseRate);
        }
        send(exchange, 200, "application/json", json.append("}}").toString());
    }

    /** The sync service's commands: POSTs with the headers account, token, database_id, database, part, history_id. */
    private void sync(HttpExchange exchange, String command) throws IOException {
        String account = exchange.getRequestHeaders().getFirst("account");
        String token = exchange.getRequestHeaders().getFirst("token");
        if (account == null || token == null || !token.equals(mTokens.getProperty(account))) {
            send(exchange, 401, "text/plain", "Sign in first");
            return;
        }
        File accountFolder = new File(new File(mData, "sync"), account);
        if (command.equals("list-files")) {
            send(exchange, 200, "application/json", listFiles(accountFolder));
            return;
        }
        String id = exchange.getRequestHeaders().getFirst("database_id");
        String part = exchange.getRequestHeaders().getFirst("part");
        if (id == null || !id.matches("-?\\d+")) {
            send(exchange, 400, "text/plain", "No database_id");
            return;
        }
        File database = new File(accountFolder, id);
        File history = new File(database, "history");
        File parts = new File(database, "parts");
        switch (command) {
            case "upload": {
                history.mkdirs();
                String name = unescape(exchange.getRequestHeaders().getFirst("database"));
                Files.write(new File(database, "name").toPath(), name.replaceFirst("(?i)\\.pfd$", "").getBytes(StandardCharsets.UTF_8));
                int next = 1;
                for (File f : files(history)) next = Math.max(next, historyID(f) + 1);
                write(exchange, new File(history, next + "-" + System.currentTimeMillis()));
                send(exchange, 200, "text/plain", "");
                break;
            }
            case "download": {
                String historyID = exchange.getRequestHeaders().getFirst("history_id");
                File found = null;
                for (File f : files(history))
                    if (historyID == null || historyID.isEmpty() ? found == null || historyID(f) > historyID(found)
                            : historyID.equals(String.valueOf(historyID(f))))
                        found = f;
                if (found == null) send(exchange, 404, "text/plain", "Not found");
                else send(exchange, 200, "application/octet-stream", Files.readAllBytes(found.toPath()));
                break;
            }
            case "delete":
                if (!database.isDirectory()) {
                    send(exchange, 404, "text/plain", "Not found");
                    break;
                }
                delete(database);
                send(exchange, 200, "text/plain", "");
                break;
            case "upload-part":
                if (part == null || !PART.matcher(part).matches()) {
                    send(exchange, 400, "text/plain", "Bad part name");
                    break;
                }
                parts.mkdirs();
                write(exchange, new File(parts, part));
                send(exchange, 200, "text/plain", "");
                break;
            case "list-parts": {
                long since = part == null || !PART.matcher(part).matches() ? Long.MIN_VALUE : stamp(part);
                List<String> names = new ArrayList<>();
                for (File f : files(parts))
                    if (stamp(f.getName()) > since) names.add(f.getName());
                names.sort(Comparator.comparingLong(LocalServer::stamp));
                StringBuilder json = new StringBuilder("[");
                for (String name : names) json.append(json.length() > 1 ? "," : "").append(quote(name));
                send(exchange, 200, "application/json", json.append("]").toString());
                break;
            }
            case "download-part": {
                File file = part == null || !PART.matcher(part).matches() ? null : new File(parts, part);
                if (file == null || !file.isFile()) send(exchange, 404, "text/plain", "Not found");
                else send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                break;
            }
            default:
                send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** The account's databases that have a full copy: name, size of the newest, id, history newest first. */
    private String listFiles(File accountFolder) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (File database : files(accountFolder)) {
            File[] history = files(new File(database, "history"));
            if (history.length == 0) continue;
            Arrays.sort(history, Comparator.comparingInt(LocalServer::historyID).reversed());
            String name = new String(Files.readAllBytes(new File(database, "name").toPath()), StandardCharsets.UTF_8);
            json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(name))
                    .append(",\"size\":").append(history[0].length())
                    .append(",\"database_id\":").append(quote(database.getName())).append(",\"history\":[");
            for (int i = 0; i < history.length; i++) {
                String[] idAndDate = history[i].getName().split("-");
                json.append(i > 0 ? "," : "").append("{\"id\":").append(idAndDate[0])
                        .append(",\"date_ms\":").append(idAndDate[1]).append('}');
            }
            json.append("]}");
        }
        return json.append("]").toString();
    }

    private static File[] files(File folder) {
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }

    private static int historyID(File file) {
        return Integer.parseInt(file.getName().split("-")[0]);
    }

    /** The time stamp of a part named &lt;database id&gt;.&lt;time stamp&gt;. */
    private static long stamp(String part) {
        return Long.parseLong(part.substring(part.lastIndexOf('.') + 1));
    }

    private static void delete(File file) {
        for (File child : files(file)) delete(child);
        file.delete();
    }

    private static void write(HttpExchange exchange, File file) throws IOException {
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return query;
    }

    /** Reads the \\uXXXX form the app sends names in (Utils.EscSequence). */
    private static String unescape(String escaped) {
        if (escaped == null) return "";
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(escaped);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        return m.appendTail(out).toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
