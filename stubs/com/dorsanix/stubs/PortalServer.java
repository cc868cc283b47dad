/*
 * Stand-in for the operator's web portal (www.vodafone.it, vodafone.it) and its captcha service
 * (www.google.com/recaptcha), which the app reaches at fixed http and https URLs: the test JVM's
 * hosts file points those names at 127.0.0.1, where this server listens on ports 80 and 443
 * (TLS with the certificate the build makes in target/tls). Accounts, Vodafone prefixes and the
 * daily allowance come from stubs/portal.txt; every accepted SMS is appended to the outbox file.
 */
package com.dorsanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Security;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    static final String SMS_PAGE = "/area-utente/fai-da-te/Privati/Privati/190Faidate/AltriServizi/SMSgratisdaweb/default.html";
    static final String SWAP_PAGE = "/area-utente/fai-da-te/Common/PaginaUnicadiLogin.html";
    static final String SWAP_URL = "https://www.vodafone.it" + SWAP_PAGE;
    static final String CHALLENGE_SCRIPT = "https://www.google.com/recaptcha/api/challenge?k=RECAPTCHA_SITE_KEY";
    static final String FORM = "T22401715851381308556344_j_id_id0:freeSMSBean";
    static final String COOKIE = "VFSESSION";

    private static PortalServer instance;

    /** One portal per JVM; each call clears its state (sessions, allowances, captchas, outbox). */
    public static synchronized PortalServer start() throws Exception {
        if (instance == null) {
            instance = new PortalServer();
        }
        instance.reset();
        return instance;
    }

    static class Session {
        String username;
        String currentSim;
        String viewState;
        String[] pending;
    }

    static class Challenge {
        final String code;
        final boolean audio;

        Challenge(String code, boolean audio) {
            this.code = code;
            this.audio = audio;
        }
    }

    public volatile boolean maintenance;
    public final File outbox = new File("target/outbox.txt");
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String>> sims = new HashMap<>();
    private final List<String> prefixes = new ArrayList<>();
    private int dailyAllowance;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> smsLeft = new ConcurrentHashMap<>();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private volatile String latestCode;
    private final Random random = new Random();

    private PortalServer() throws Exception {
        for (String line : Files.readAllLines(new File(SmsStoreProvider.dataDir(), "portal.txt").toPath())) {
            String[] f = line.split("\\|");
            if (f[0].equals("account")) {
                passwords.put(f[1], f[2]);
                sims.put(f[1], Arrays.asList(f[3].split(",")));
            } else if (f[0].equals("prefixes")) {
                prefixes.addAll(Arrays.asList(f[1].split(",")));
            } else if (f[0].equals("allowance")) {
                dailyAllowance = Integer.parseInt(f[1]);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("tls.dir", "target/tls"), "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // Robolectric puts Conscrypt first; a SunJSSE server then fails its handshakes
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public synchronized void reset() throws IOException {
        maintenance = false;
        sessions.clear();
        smsLeft.clear();
        challenges.clear();
        latestCode = null;
        Files.deleteIfExists(outbox.toPath());
    }

    /** The code of the newest image challenge, as a person reads it from the picture. */
    public String latestCode() {
        return latestCode;
    }

    /** Ends every session, as the portal does when it times them out. */
    public void dropSessions() {
        sessions.clear();
    }

    public List<String> outboxLines() throws IOException {
        return outbox.exists() ? Files.readAllLines(outbox.toPath()) : new ArrayList<String>();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/recaptcha/api/")) {
                captcha(exchange, path.substring("/recaptcha/api/".length()), params);
            } else if (maintenance) {
                reply(exchange, 200, "text/html", page("<img src=\"/images/manutenzione.jpg\"/> Sito in manutenzione"));
            } else {
                portal(exchange, path, params);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void portal(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Session session = sessions.get(cookie(exchange));
        String target = params.getOrDefault("wlpT22401715851381308556344___jpfbJSFTARGET", "");
        if (path.equals("/area-utente/sso/external/login")) {
            String user = params.get("username");
            if (user == null || !params.get("password").equals(passwords.get(user))) {
                reply(exchange, 200, "text/html", page("<p>Username o password non corretti</p>"));
                return;
            }
            Session fresh = new Session();
            fresh.username = user;
            fresh.currentSim = sims.get(user).get(0);
            String id = UUID.randomUUID().toString();
            sessions.put(id, fresh);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Domain=vodafone.it; Path=/");
            exchange.getResponseHeaders().add("Location", params.get("redirectURL"));
            reply(exchange, 302, "text/html", page("<a href=\"" + params.get("redirectURL") + "\">Privati</a>"));
        } else if (path.equals("/portal/Privati")) {
            reply(exchange, 200, "text/html", session == null ? page("<p>Accedi alla tua area</p>") : page(header(session)));
        } else if (session == null) {
            reply(exchange, 200, "text/html", page("<p>Sei gi&agrave; registrato? Accedi con le tue credenziali</p>"));
        } else if (path.equals(SMS_PAGE)) {
            reply(exchange, 200, "text/html", page(header(session) + smsForm(session)));
        } else if ("validateMSISDN".equals(params.get("_resId"))) {
            reply(exchange, 200, "text/xml", (isVodafone(params.get("receiverNumber")) + "<freeSMS>").getBytes(StandardCharsets.UTF_8));
        } else if (!session.viewState.equals(params.get("javax.faces.ViewState"))) {
            reply(exchange, 200, "text/html", page(header(session) + "<p>Sessione scaduta, riprova</p>"));
        } else if (target.endsWith("v001_sendSMSView.jsp")) {
            prepare(exchange, session, params);
        } else if (target.endsWith("v002_confirmSendSMSView.jsp")) {
            send(exchange, session, params);
        } else if (path.equals(SWAP_PAGE) && "selectBO".equals(params.get("actionName"))) {
            List<String> userSims = sims.get(session.username);
            String sim = params.get("selectedBOID");
            int position = userSims.indexOf(sim);
            if (position >= 0 && params.containsKey("login_portlet_j_id_id0:selectorForm:boItems:" + position + ":j_id_id8")) {
                session.currentSim = sim;
            }
            reply(exchange, 200, "text/html", page(header(session)));
        } else {
            reply(exchange, 404, "text/html", page("<p>Pagina non trovata</p>"));
        }
    }

    private void prepare(HttpExchange exchange, Session session, Map<String, String> params) throws IOException {
        String to = params.get(FORM + ":receiverNumber");
        String text = params.getOrDefault(FORM + ":message", "");
        if (left(session) == 0) {
            reply(exchange, 200, "text/html", page(header(session) + smsForm(session)));
        } else if (!isVodafone(to) || text.isEmpty()) {
            reply(exchange, 200, "text/html", page(header(session) + "<p>Numero non valido</p>" + smsForm(session)));
        } else {
            session.pending = new String[]{to, text};
            reply(exchange, 200, "text/html", page(header(session) + confirmForm(session, "")));
        }
    }

    private void send(HttpExchange exchange, Session session, Map<String, String> params) throws IOException {
        Challenge challenge = challenges.remove(params.getOrDefault("recaptcha_challenge_field", ""));
        if (session.pending == null || left(session) == 0) {
            reply(exchange, 200, "text/html", page(header(session) + smsForm(session)));
        } else if (challenge == null || !challenge.code.equals(params.get("recaptcha_response_field"))) {
            reply(exchange, 200, "text/html", page(header(session)
                    + confirmForm(session, "<p class=\"error\">Il codice inserito non &egrave; corretto</p>")));
        } else {
            String line = session.pending[0] + "|" + session.currentSim + "|" + session.pending[1] + "\n";
            Files.write(outbox.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            smsLeft.put(allowanceKey(session), left(session) - 1);
            session.pending = null;
            reply(exchange, 200, "text/html", page(header(session) + "<p>Il messaggio &egrave; stato inviato</p>"));
        }
    }

    private void captcha(HttpExchange exchange, String call, Map<String, String> params) throws IOException {
        if (call.equals("challenge")) {
            String id = newChallenge(randomCode(), false);
            reply(exchange, 200, "text/javascript", ("var RecaptchaState = {\n    site : '" + params.get("k")
                    + "',\n    challenge : '" + id + "',\n    is_incorrect : false\n};").getBytes(StandardCharsets.UTF_8));
        } else if (call.equals("reload")) {
            Challenge old = challenges.get(params.getOrDefault("c", ""));
            boolean audio = "audio".equals(params.get("type"));
            // the audio challenge speaks the code of the picture it stands beside
            String id = newChallenge(audio && old != null ? old.code : randomCode(), audio);
            String answer = audio ? "Recaptcha.finish_reload('" + id + "', 'audio', null);"
                    : "Recaptcha.finish_reload('" + id + "', 'image', null, null);";
            reply(exchange, 200, "text/javascript", answer.getBytes(StandardCharsets.UTF_8));
        } else if (call.equals("image") && challenges.containsKey(params.getOrDefault("c", ""))) {
            Challenge challenge = challenges.get(params.get("c"));
            if (challenge.audio) {
                reply(exchange, 200, "audio/wav", audio(challenge.code));
            } else {
                reply(exchange, 200, "image/png", image(challenge.code));
            }
        } else {
            reply(exchange, 404, "text/plain", "no such challenge".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String newChallenge(String code, boolean audio) {
        String id = UUID.randomUUID().toString().replace("-", "");
        challenges.put(id, new Challenge(code, audio));
        if (!audio) {
            latestCode = code;
        }
        return id;
    }

    private String randomCode() {
        String letters = "abcdefghkmnpqrstuvwxyz";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        return code.toString();
    }

    private static byte[] image(String code) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(240, 70, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 70);
        g.setColor(Color.DARK_GRAY);
        g.drawLine(0, 20, 240, 55);
        g.setFont(new Font(Font.SERIF, Font.BOLD | Font.ITALIC, 40));
        g.setColor(Color.BLACK);
        g.drawString(code, 20, 50);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A WAV (8 kHz, 8 bit, mono): one tone a letter, its pitch telling the letter. */
    private static byte[] audio(String code) {
        int rate = 8000;
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (char c : code.toCharArray()) {
            double frequency = 300 + 40 * (c - 'a');
            for (int i = 0; i < rate / 4; i++) {
                samples.write(i < rate / 5 ? (int) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / rate)) : 128);
            }
        }
        byte[] data = samples.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 36 + data.length, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 1, 2);
        writeInt(wav, rate, 4);
        writeInt(wav, rate, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 8, 2);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(wav, data.length, 4);
        wav.writeBytes(data);
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private boolean isVodafone(String number) {
        String washed = number == null ? "" : number.replaceAll("[^0-9]", "").replaceFirst("^(0039|39)(?=3)", "");
        return washed.length() >= 9 && prefixes.contains(washed.substring(0, 3));
    }

    private String allowanceKey(Session session) {
        return session.currentSim + "|" + LocalDate.now();
    }

    private int left(Session session) {
        return smsLeft.computeIfAbsent(allowanceKey(session), k -> dailyAllowance);
    }

    private String viewState(Session session) {
        return "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\""
                + session.viewState + "\" autocomplete=\"off\" />";
    }

    /** The SIM block every page of a logged-in user carries, with the form that switches SIM. */
    private String header(Session session) {
        session.viewState = Long.toHexString(random.nextLong());
        StringBuilder html = new StringBuilder("<div id=\"loginOverlayer\"><ul>");
        for (String sim : sims.get(session.username)) {
            html.append("<li><div class=\"loginOverlayerNumero\">").append(sim).append("</div></li>");
        }
        return html.append("</ul><div class=\"currentSim\"><div class=\"loginOverlayerNumero\">").append(session.currentSim)
                .append("</div></div><form id=\"login_portlet_j_id_id0:selectorForm\" method=\"post\" action=\"")
                .append(SWAP_URL).append("\">").append(viewState(session)).append("</form></div>").toString();
    }

    private String smsForm(Session session) {
        if (left(session) == 0) {
            return "<p>Hai raggiunto il numero massimo di SMS inviabili in giornata</p>";
        }
        return "<p>Oggi hai ancora a disposizione <b>" + left(session) + "</b> SMS</p>"
                + "<form method=\"post\" action=\"/area-utente/appmanager/fai-da-te/Privati?_pageLabel=v001_sendSMSView.jsp\">"
                + "<input name=\"" + FORM + ":receiverNumber\"/><textarea name=\"" + FORM + ":message\"></textarea>"
                + viewState(session) + "</form>";
    }

    private String confirmForm(Session session, String error) {
        return "<h2>Verifica il tuo SMS</h2>" + error + "<p>" + session.pending[0] + ": " + session.pending[1] + "</p>"
                + "<form method=\"post\" action=\"/area-utente/appmanager/fai-da-te/Privati?_pageLabel=v002_confirmSendSMSView.jsp\">"
                + "<script type=\"text/javascript\" src=\"" + CHALLENGE_SCRIPT + "\"></script>"
                + viewState(session) + "</form>";
    }

    private static byte[] page(String body) {
        return ("<html><head><title>Vodafone</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair[0].equals(COOKIE) && pair.length == 2) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
