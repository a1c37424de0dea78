// Stand-ins for the web services the app calls: the Open-Meteo forecast and geocoding APIs
// (api.open-meteo.com, geocoding-api.open-meteo.com), the IP location API (ip-api.com) and the
// news RSS feeds (news.google.com). Written for this project; runs on loopback as the JVM's
// HTTP(S) proxy.
package host;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * One loopback HTTP proxy that answers for the app's web services: absolute-URI GETs for the
 * three http hosts, and CONNECT news.google.com:443, which it terminates with TLS (keystore at
 * system property {@code stub.tls.keystore}, password {@code stub.tls.pass}). Other hosts get 502.
 * Data files (cities.csv, headlines.txt) are read per request from system property
 * {@code stub.data}.
 */
public final class WebStandIns implements AutoCloseable {
  private static final String[] PROXY_KEYS = {
      "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
  private static final List<String> SITES = List.of("http://api.open-meteo.com",
      "http://geocoding-api.open-meteo.com", "http://ip-api.com", "https://news.google.com");
  private static final String JSON_TYPE = "application/json; charset=utf-8";
  // Open-Meteo weather codes for a day, by its mean temperature; skies without rain are likelier.
  private static final int[] WARM = {
      0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 45, 51, 53, 55, 61, 63, 65, 80, 81, 82, 95, 96, 99};
  private static final int[] COLD = {
      0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 48, 56, 57, 66, 67, 71, 73, 75, 77, 85, 86};

  /**
   * What the IP-location stand-in reports: "lat,lon,City,Region"; empty gives status "fail".
   * start() fills a null value from system property {@code stub.ip.location}, else the first
   * city; close() resets it to null.
   */
  public static volatile String ipLocation;

  private final ServerSocket server;

  private WebStandIns() throws IOException {
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
  }

  /** Starts the proxy and points the JVM's http and https proxy properties at it. */
  public static WebStandIns start() throws Exception {
    if (ipLocation == null) {
      String[] c = rows("cities.csv").get(0).split(",");
      ipLocation = System.getProperty("stub.ip.location", c[2] + "," + c[3] + "," + c[0] + "," + c[1]);
    }
    WebStandIns w = new WebStandIns();
    Thread t = new Thread(w::acceptLoop, "web-stand-ins");
    t.setDaemon(true);
    t.start();
    String port = Integer.toString(w.server.getLocalPort());
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port);
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", port);
    System.clearProperty("http.nonProxyHosts");
    return w;
  }

  /** Stops the proxy, clears the proxy properties and resets {@link #ipLocation}. */
  @Override
  public void close() {
    for (String k : PROXY_KEYS) {
      System.clearProperty(k);
    }
    ipLocation = null;
    try {
      server.close();
    } catch (IOException ignored) {
      // already closed
    }
  }

  private void acceptLoop() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "web-stand-in");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void serve(Socket s) {
    try (Socket sock = s) {
      sock.setSoTimeout(15000);
      String[] req = readRequest(sock.getInputStream());
      if (req == null) {
        return;
      }
      if (!"CONNECT".equals(req[0])) {
        answer(sock.getOutputStream(), URI.create(req[1]));
      } else if (!"news.google.com:443".equalsIgnoreCase(req[1])) {
        reply(sock.getOutputStream(), "502 Bad Gateway", "text/plain", "No stand-in for " + req[1]);
      } else {
        sock.getOutputStream().write(
            "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        sock.getOutputStream().flush();
        try (SSLSocket tls = tls(sock)) {
          String[] inner = readRequest(tls.getInputStream());
          if (inner != null) {
            answer(tls.getOutputStream(), URI.create("https://news.google.com" + inner[1]));
          }
        }
      }
    } catch (Exception e) {
      // the client went away or sent garbage; nothing to answer
    }
  }

  /**
   * Server-side TLS over the tunnelled socket. The provider is chosen now, at handshake time:
   * Conscrypt when installed (as under Robolectric), else the JDK default.
   */
  private static SSLSocket tls(Socket s) throws Exception {
    char[] pass = System.getProperty("stub.tls.pass").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext c = Security.getProvider("Conscrypt") != null
        ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
    c.init(kmf.getKeyManagers(), null, null);
    SSLSocket t = (SSLSocket) c.getSocketFactory().createSocket(s, "news.google.com", 443, true);
    t.setUseClientMode(false);
    t.startHandshake();
    return t;
  }

  private static void answer(OutputStream out, URI uri) throws IOException {
    String site = uri.getScheme() + "://" + uri.getHost();
    String at = site + uri.getPath();
    Map<String, String> q = query(uri.getRawQuery());
    if (!SITES.contains(site)) {
      reply(out, "502 Bad Gateway", "text/plain", "No stand-in for " + site);
      return;
    }
    try {
      String body = at.equals("http://api.open-meteo.com/v1/forecast") ? forecast(q)
          : at.equals("http://geocoding-api.open-meteo.com/v1/search") ? geocode(q)
          : at.startsWith("http://ip-api.com/json") ? ip(q)
          : at.startsWith("https://news.google.com/") ? rss(uri.getPath(), q) : null;
      if (body == null) {
        reply(out, "404 Not Found", "text/plain", "Not Found");
      } else {
        reply(out, "200 OK", body.startsWith("<") ? "application/rss+xml; charset=utf-8" : JSON_TYPE, body);
      }
    } catch (RuntimeException e) {
      reply(out, "400 Bad Request", JSON_TYPE, "{\"error\":true,\"reason\":" + json(String.valueOf(e)) + "}");
    }
  }

  /** Open-Meteo forecast computed from latitude, longitude, today's date and the hour. */
  private static String forecast(Map<String, String> q) {
    double lat = Double.parseDouble(q.get("latitude"));
    double lon = Double.parseDouble(q.get("longitude"));
    int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
    String tz = q.getOrDefault("timezone", "GMT");
    long now = System.currentTimeMillis();
    // With timezone=auto, Open-Meteo uses the time zone of the coordinates, daylight saving
    // included. Here the offset is only the longitude in whole hours: longitude 13.4 gives
    // round(0.89) = 1, that is 3600 seconds, and -74.0 gives round(-4.93) = -5, that is -18000.
    int off = "auto".equals(tz) ? (int) Math.round(lon / 15) * 3600
        : ZoneId.of(tz).getRules().getOffset(Instant.ofEpochMilli(now)).getTotalSeconds();
    boolean fahrenheit = "fahrenheit".equals(q.get("temperature_unit"));
    String wu = q.getOrDefault("windspeed_unit", "kmh");
    double windDiv = "mph".equals(wu) ? 1.609344 : "ms".equals(wu) ? 3.6 : "kn".equals(wu) ? 1.852 : 1;
    LocalDate today = LocalDate.ofEpochDay(Math.floorDiv(now / 1000 + off, 86400L));
    int nowIdx = (int) (Math.floorMod(now / 1000 + off, 86400L) / 3600);
    Map<String, Object> hourly = new LinkedHashMap<>();
    Map<String, Object> daily = new LinkedHashMap<>();
    Map<String, Object> current = new LinkedHashMap<>();
    // Values come from a formula and a hash of place and date, not from any forecast, so a given
    // quarter-degree cell and day always give the same weather. The hashed term adds (0..60 - 30)
    // / 10, that is -3.0 to +3.0 degrees, to the mean.
    for (int d = 0; d < days; d++) {
      LocalDate date = today.plusDays(d);
      long day = date.toEpochDay();
      int doy = date.getDayOfYear();
      // Annual mean falls with latitude; the season swings opposite in the two hemispheres.
      double mean = 28 - 0.3 * Math.abs(lat) + 0.15 * lat * Math.cos(2 * Math.PI * (doy - 200) / 365.25)
          + (mix(lat, lon, day, 1, 61) - 30) / 10.0;
      // Sunrise and sunset: solar declination, the sun's centre 0.833 degrees below the horizon.
      double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365));
      double phi = Math.toRadians(lat);
      double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (Math.sin(Math.toRadians(-0.833))
          - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl)))))) / 15;
      double noon = 12 + off / 3600.0 - lon / 15;
      // The day's code (Open-Meteo's daily code is the worst hour's); some 6-hour blocks are milder.
      int[] table = mean < 3 ? COLD : WARM;
      int worst = table[mix(lat, lon, day, 4, table.length)];
      int[] block = new int[4];
      for (int b = 0; b < 4; b++) {
        block[b] = mix(lat, lon, day, 10 + b, 3) == 0 ? Math.min(worst, mix(lat, lon, day, 20 + b, 4)) : worst;
      }
      double windBase = 5 + mix(lat, lon, day, 2, 25);
      int dirBase = mix(lat, lon, day, 3, 360);
      double max = -999, min = 999, windMax = 0;
      for (int h = 0; h < 24; h++) {
        double s = Math.sin(2 * Math.PI * (h - 9) / 24);
        double temp = mean + 4 * s;
        int code = block[h / 6];
        double wind = windBase * (1 + 0.3 * Math.sin(2 * Math.PI * (h - 6) / 24)) + (code >= 80 ? 10 : 0);
        int dir = (dirBase + 3 * h) % 360;
        int isDay = h + 0.5 >= noon - half && h + 0.5 < noon + half ? 1 : 0;
        max = Math.max(max, temp);
        min = Math.min(min, temp);
        windMax = Math.max(windMax, wind);
        double t = r1(fahrenheit ? temp * 9 / 5 + 32 : temp);
        add(hourly, "time", String.format(Locale.ROOT, "%sT%02d:00", date, h));
        add(hourly, "temperature_2m", t);
        add(hourly, "relativehumidity_2m", (int) Math.min(100, Math.round(70 - 15 * s + (code >= 51 ? 15 : 0))));
        add(hourly, "weathercode", code);
        add(hourly, "is_day", isDay);
        add(hourly, "windspeed_10m", r1(wind / windDiv));
        add(hourly, "winddirection_10m", dir);
        if (d == 0 && h == nowIdx) {
          current.put("time", String.format(Locale.ROOT, "%sT%02d:00", date, h));
          current.put("temperature", t);
          current.put("windspeed", r1(wind / windDiv));
          current.put("winddirection", dir);
          current.put("weathercode", code);
          current.put("is_day", isDay);
        }
      }
      add(daily, "time", date.toString());
      add(daily, "weathercode", worst);
      add(daily, "temperature_2m_max", r1(fahrenheit ? max * 9 / 5 + 32 : max));
      add(daily, "temperature_2m_min", r1(fahrenheit ? min * 9 / 5 + 32 : min));
      // The probability is derived from the day's code, unlike the service's forecast value. Codes
      // 0 to 3 give 0 to 15, fog codes 45 and 48 give 10, and rain, snow or storm codes give the
      // code itself, so 61 gives 61 and 99 gives 99.
      add(daily, "precipitation_probability_max", worst < 4 ? worst * 5 : worst < 50 ? 10 : Math.min(100, worst));
      add(daily, "windspeed_10m_max", r1(windMax / windDiv));
      add(daily, "winddirection_10m_dominant", (dirBase + 36) % 360);
      add(daily, "sunrise", date + "T" + hm(noon - half));
      add(daily, "sunset", date + "T" + hm(noon + half));
    }
    // The service's answer also carries generationtime_ms, timezone, timezone_abbreviation,
    // elevation, hourly_units and daily_units, which this root lacks.
    Map<String, Object> root = new LinkedHashMap<>();
    root.put("latitude", lat);
    root.put("longitude", lon);
    root.put("utc_offset_seconds", off);
    root.put("current_weather", current);
    root.put("hourly", hourly);
    root.put("daily", daily);
    return json(root);
  }

  /** Open-Meteo geocoding: whole-name, case-insensitive match in cities.csv. */
  private static String geocode(Map<String, String> q) throws IOException {
    String name = q.getOrDefault("name", "").trim();
    int count = Integer.parseInt(q.getOrDefault("count", "10"));
    List<Object> results = new ArrayList<>();
    for (String row : rows("cities.csv")) {
      String[] c = row.split(",");
      if (c[0].equalsIgnoreCase(name) && results.size() < count) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", c[0]);
        r.put("admin1", c[1]);
        r.put("latitude", Double.parseDouble(c[2]));
        r.put("longitude", Double.parseDouble(c[3]));
        results.add(r);
      }
    }
    return json(Map.of("results", results));
  }

  /** ip-api.com: the {@link #ipLocation} setting, limited to the requested fields. */
  private static String ip(Map<String, String> q) {
    String loc = ipLocation;
    Map<String, Object> all = new LinkedHashMap<>();
    // ip-api.com answers for the caller's address, adds a message field on failure and by default
    // sends fields such as country, timezone and query. Here the answer is always the ipLocation
    // setting, a failure carries only status "fail", and no field beyond these five exists.
    all.put("status", loc == null || loc.isEmpty() ? "fail" : "success");
    if (loc != null && !loc.isEmpty()) {
      String[] p = loc.split(",", 4);
      all.put("city", p[2]);
      all.put("regionName", p[3]);
      all.put("lat", Double.parseDouble(p[0]));
      all.put("lon", Double.parseDouble(p[1]));
    }
    if (!q.containsKey("fields")) {
      return json(all);
    }
    Map<String, Object> out = new LinkedHashMap<>();
    for (String f : q.get("fields").split(",")) {
      if (all.containsKey(f)) {
        out.put(f, all.get(f));
      }
    }
    return json(out);
  }

  /** News RSS from headlines.txt: top stories, one section or a search; null means 404. */
  private static String rss(String path, Map<String, String> q) throws IOException {
    String section = null;
    String label;
    String[] words = {};
    if (path.equals("/rss")) {
      section = "TOP";
      label = "Top stories";
    } else if (path.startsWith("/rss/headlines/section/topic/")) {
      section = path.substring(path.lastIndexOf('/') + 1);
      label = section.charAt(0) + section.substring(1).toLowerCase(Locale.ROOT);
    } else if (path.equals("/rss/search")) {
      label = "\"" + q.getOrDefault("q", "") + "\"";
      words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
    } else {
      return null;
    }
    String hl = q.getOrDefault("hl", "en-US");
    String gl = q.getOrDefault("gl", "US");
    String ceid = q.getOrDefault("ceid", "US:en");
    SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
    long now = System.currentTimeMillis();
    StringBuilder items = new StringBuilder();
    int n = 0;
    for (String row : rows("headlines.txt")) {
      String[] f = row.split("\\|");
      boolean match = section == null || f[0].equals(section);
      String text = (f[1] + " " + f[3]).toLowerCase(Locale.ROOT);
      for (String w : words) {
        match &= text.contains(w);
      }
      if (!match) {
        continue;
      }
      n++;
      // Item links and source URLs point at news.example.org rather than Google News, and dates
      // are made up: the n-th matching item is dated n times 17 minutes before now, so the third
      // is 51 minutes old.
      String link = "https://news.example.org/" + xml(gl) + "/" + slug(f[1]);
      items.append("<item><title>").append(xml(f[1] + " - " + f[2])).append("</title>")
          .append("<link>").append(link).append("</link>")
          .append("<guid isPermaLink=\"false\">").append(xml(ceid)).append(':').append(slug(f[1])).append("</guid>")
          .append("<pubDate>").append(rfc822.format(new Date(now - n * 17L * 60000L))).append("</pubDate>")
          .append("<description>").append(xml(f[3])).append("</description>")
          .append("<source url=\"https://news.example.org/").append(slug(f[2])).append("\">")
          .append(xml(f[2])).append("</source></item>\n");
    }
    if (section != null && n == 0) {
      return null;
    }
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
        + "<title>" + xml(label + " - " + ceid) + "</title>"
        + "<link>https://news.example.org/" + xml(gl) + "</link>"
        + "<language>" + xml(hl) + "</language>"
        + "<description>" + xml(label + " (" + hl + ", " + gl + ")") + "</description>"
        + "<lastBuildDate>" + rfc822.format(new Date(now)) + "</lastBuildDate>\n"
        + items + "</channel></rss>\n";
  }

  /** Non-comment, non-blank lines of a data file under system property stub.data. */
  private static List<String> rows(String file) throws IOException {
    List<String> out = new ArrayList<>();
    for (String l : Files.readAllLines(Path.of(System.getProperty("stub.data", "stubs/data"), file))) {
      if (!l.isBlank() && !l.startsWith("#")) {
        out.add(l);
      }
    }
    return out;
  }

  /** Deterministic value in [0, n) from place (a quarter-degree grid), day and a salt. */
  private static int mix(double lat, double lon, long day, int salt, int n) {
    long x = Math.round(lat * 4) * 0x9E3779B97F4A7C15L + Math.round(lon * 4) * 0xC2B2AE3D27D4EB4FL
        + day * 0x165667B19E3779F9L + salt;
    x = (x ^ (x >>> 33)) * 0xff51afd7ed558ccdL;
    x = (x ^ (x >>> 33)) * 0xc4ceb9fe1a85ec53L;
    return (int) Math.floorMod(x ^ (x >>> 33), (long) n);
  }

  private static double r1(double v) {
    return Math.round(v * 10) / 10.0;
  }

  /** Local clock hours as "HH:mm", kept within the day. */
  private static String hm(double hours) {
    int m = (int) Math.max(0, Math.min(1439, Math.round(hours * 60)));
    return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
  }

  @SuppressWarnings("unchecked")
  private static void add(Map<String, Object> m, String key, Object v) {
    ((List<Object>) m.computeIfAbsent(key, k -> new ArrayList<>())).add(v);
  }

  private static String json(Object o) {
    if (o instanceof Map) {
      StringBuilder b = new StringBuilder("{");
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
      }
      return b.append('}').toString();
    }
    if (o instanceof List) {
      StringBuilder b = new StringBuilder("[");
      for (Object v : (List<?>) o) {
        b.append(b.length() > 1 ? "," : "").append(json(v));
      }
      return b.append(']').toString();
    }
    if (o instanceof String) {
      return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    return String.valueOf(o);
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String slug(String s) {
    return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    for (String kv : raw == null ? new String[0] : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) {
        q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
      }
    }
    return q;
  }

  private static void reply(OutputStream out, String status, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.write(b);
    out.flush();
  }

  /** Request line split as {method, target}, after skipping the headers; null at end of stream. */
  private static String[] readRequest(InputStream in) throws IOException {
    String first = readLine(in);
    for (String l = first; l != null && !l.isEmpty(); l = readLine(in)) {
      // headers are not needed
    }
    String[] p = first == null ? new String[0] : first.split(" ");
    return p.length >= 2 ? p : null;
  }

  /** One CRLF line read byte by byte, so no TLS bytes after the CONNECT headers are consumed. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r') {
        b.write(c);
      }
    }
    return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
  }
}
