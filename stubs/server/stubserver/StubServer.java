// Stand-in for the app's API server (the maker's server, which can't be had): HTTPS on 127.0.0.1 with the v2 API of
// com.syrodor.cloud.Cloud, GET /remote-config.json and the web pages under urlPrefix() (bill pay page, form page).
// State is in memory (StubState). Key: PKCS12 keystore from -Dstub.keystore and -Dstub.keystorePassword.
package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Pattern BILL_PAGE = Pattern.compile("/p/(\\d+)/(\\d+)-([A-Za-z0-9]+)/?");
    private static final Pattern FORM_PAGE = Pattern.compile("/p/(\\d+)-(\\d+)/?");

    private final HttpsServer server;
    private final ExecutorService pool;
    private final String base;
    private final StubState state;
    private String apiRoot = "";
    private int moves;

    public static StubServer start() {
        return start(0);
    }

    /** Port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stub: API server at " + s.baseUrl() + " (remote config " + s.remoteConfigUrl()
                + ", pages " + s.urlPrefix() + ")");
        Thread.currentThread().join();
    }

    private StubServer(int port) throws Exception {
        String keystore = System.getProperty("stub.keystore");
        if (keystore == null)
            throw new IllegalStateException("-Dstub.keystore=<PKCS12 file> is not set");
        char[] password = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        state = new StubState(urlPrefix(), loadIbans());
        server.createContext("/", this::handle);
        server.start();
    }

    private static Map<String, String> loadIbans() throws IOException {
        Map<String, String> owners = new LinkedHashMap<>();
        InputStream in = StubServer.class.getResourceAsStream("ibans.txt");
        if (in == null)
            throw new IOException("stubserver/ibans.txt is not on the class path");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                    owners.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1).trim());
            }
        }
        return owners;
    }

    // ---- the API for tests and the start class ----

    /** The app's RemoteConfigApiUrl (the app appends "/v2/"): the API base now, apiUrl(). */
    public String baseUrl() {
        return apiUrl();
    }

    /** The API base the remote config names: "https://127.0.0.1:PORT" until moveApi() is called. */
    public synchronized String apiUrl() {
        return base + apiRoot;
    }

    public String remoteConfigUrl() {
        return base + "/remote-config.json";
    }

    /** The web pages (the clients' url_prefix). */
    public String urlPrefix() {
        return base + "/p";
    }

    /** The last activation code issued for a number, or null. */
    public String codeFor(String number) {
        synchronized (state) {
            return state.lastCodes.get(number);
        }
    }

    /** Signs a number in with a name without the SMS round trip; returns its access token. */
    public String signIn(String number, String name) {
        synchronized (state) {
            return state.signIn(number, name);
        }
    }

    /** Two-step: access tokens for this number then need this password (null turns it off). */
    public void setPassword(String number, String password) {
        synchronized (state) {
            state.user(number).password = password;
        }
    }

    /** android.min of GET clients; API calls from an older User-Agent version get 426. */
    public void setAndroidMin(String version) {
        synchronized (state) {
            state.androidMin = version;
        }
    }

    /** android.latest and its date ("yyyy-MM-dd") of GET clients: the suggested upgrade. */
    public void setAndroidLatest(String version, String date) {
        synchronized (state) {
            state.androidLatest = version;
            state.androidDate = date;
        }
    }

    public void setBillLimits(long min, long genericMax, long max) {
        synchronized (state) {
            state.limitMin = min;
            state.limitGenericMax = genericMax;
            state.limitMax = max;
        }
    }

    /** Makes a fund "verified" (then 423 for modify and close). */
    public void verifyFund(int fundId) {
        synchronized (state) {
            StubState.Fund f = state.fund(fundId);
            f.type = "verified";
            f.modified = state.now();
        }
    }

    /** Pays a requested bill as its pay page does; false if it is not payable. */
    public boolean payBill(int billId) {
        synchronized (state) {
            return state.pay(billId);
        }
    }

    /** The push token last registered (PUT notification) for a number, or null. */
    public String notificationToken(String number) {
        synchronized (state) {
            StubState.User u = state.users.get(number);
            return u == null ? null : u.notification;
        }
    }

    /** Moves the API: the old base then answers 420 and the remote config names the new apiUrl(). */
    public synchronized void moveApi() {
        apiRoot = "/moved" + (++moves);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String type = "application/json; charset=UTF-8", out;
        try {
            if (path.equals("/remote-config.json")) {
                out = StubState.obj("api", apiUrl(), "prefix", urlPrefix()).toString();
            } else if (path.equals("/p") || path.startsWith("/p/")) {
                type = "text/html; charset=UTF-8";
                out = page(method, path);
            } else {
                int v2 = path.indexOf("/v2/");
                if (v2 < 0)
                    throw new StubState.Fail(404, "not found");
                synchronized (this) {
                    if (!path.substring(0, v2).equals(apiRoot))
                        throw new StubState.Fail(420, "the API has moved; read the remote config");
                }
                String[] segs = path.substring(v2 + 4).split("/");
                for (int i = 0; i < segs.length; i++)
                    segs[i] = URLDecoder.decode(segs[i], StandardCharsets.UTF_8);
                JsonElement answer;
                synchronized (state) {
                    answer = state.api(method, segs, query(ex, "since"), body, ex.getRequestHeaders().getFirst("access-token"),
                            ex.getRequestHeaders().getFirst("User-Agent"));
                }
                out = answer.toString();
            }
        } catch (StubState.Fail f) {
            status = f.status;
            out = type.startsWith("text/html") ? html("Error " + f.status, esc(f.body.toString())) : f.body.toString();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = StubState.obj("message", String.valueOf(e)).toString();
        }
        System.out.println("stub: " + method + " " + path + " -> " + status);
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String pair : q.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /** The web pages: a bill's pay page (POST pays it), a form's page, and a plain page for any other path. */
    private String page(String method, String path) {
        Matcher m = BILL_PAGE.matcher(path);
        synchronized (state) {
            if (m.matches()) {
                StubState.Bill b = state.bills.get(Integer.parseInt(m.group(2)));
                if (b == null || b.fundId != Integer.parseInt(m.group(1)) || !b.code.equals(m.group(3)))
                    throw new StubState.Fail(404, "no such bill");
                if (method.equals("POST") && !state.pay(b.id) && !b.state.equals("pay"))
                    throw new StubState.Fail(409, "this bill was canceled");
                StubState.Fund f = state.funds.get(b.fundId);
                String rows = row("Account", f.subtitle) + row("Owner", b.owner) + row("IBAN", b.iban)
                        + row("Amount (rial)", String.format("%,d", b.amount)) + row("Note", b.note)
                        + row("State", b.state) + (b.payTrace != null ? row("Trace", b.payTrace) : "");
                String action = b.state.equals("request")
                        ? "<form method=\"post\" action=\"" + esc(path) + "\"><button id=\"pay\" type=\"submit\">Pay</button></form>"
                        : "<p id=\"done\">" + (b.state.equals("pay") ? "Paid." : "Canceled.") + "</p>";
                return html("Bill " + b.id, "<table>" + rows + "</table>" + action);
            }
            m = FORM_PAGE.matcher(path);
            if (m.matches()) {
                StubState.Form fo = state.forms.get(Integer.parseInt(m.group(1)));
                if (fo == null || fo.code != Integer.parseInt(m.group(2)) || !fo.active)
                    throw new StubState.Fail(404, "no such form");
                StubState.Fund f = state.funds.get(fo.fundId);
                return html("Form " + fo.id, "<table>" + row("Account", f.type.equals("verified") ? f.name : f.subtitle)
                        + row("Owner", f.owner) + row("Amount (rial)", fo.amount == 0 ? "any" : String.format("%,d", fo.amount))
                        + row("Note", fo.note) + row("Remark", fo.remark) + "</table>");
            }
        }
        return html("Stand-in page", "<p>" + esc(path) + "</p>");
    }

    private static String row(String label, String value) {
        return "<tr><th>" + label + "</th><td>" + esc(value) + "</td></tr>";
    }

    private static String html(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + content + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
