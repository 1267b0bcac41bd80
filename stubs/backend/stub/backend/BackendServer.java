/*
 * Stands in for the app's REST backend (DrinkApplication.BASE_URL), which can't be had here.
 * A small in-memory server on the JDK's HttpServer, seeded from stubs/backend/data/seed.json, that
 * serves the PNG images in stubs/backend/data/images itself. Tests call start() once and reset()
 * before each test; the JVM resolves the API host through -Djdk.net.hosts.file=stubs/hosts.
 */
package stub.backend;

import com.peldaren.drink29.DrinkApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public static final String TAG = BackendServer.class.getSimpleName();
    private static final String BASE_URL = DrinkApplication.BASE_URL;
    private static final String DATA_DIR = System.getProperty("stub.backend.data", "stubs/backend/data");
    private static final Object LOCK = new Object();

    private static HttpServer sServer;
    private static JSONObject sSeed;
    private static TreeMap<Integer, JSONObject> sUsers, sCompanies, sPromotions, sReviews;
    private static Map<Integer, Set<Integer>> sCompanyBookmarks, sPromotionBookmarks;
    private static TreeMap<Integer, byte[]> sImages;
    private static Map<String, Integer> sTokens;
    private static List<JSONObject> sLogs;
    private static String sLastRequest;

    /**
     * Starts the server on port 80 of the address the API host resolves to. A copy of this class in
     * another class loader (another Robolectric sandbox) that serves there hands the port over.
     */
    public static synchronized void start() {
        Object serving = System.getProperties().get(TAG);
        if (sServer != null && serving == sServer) {
            return;
        }
        if (serving != null) {
            ((HttpServer) serving).stop(0);
        }
        if (sUsers == null) {
            reset();
        }
        String host = null;
        int port = 80;
        try {
            URL base = new URL(BASE_URL);
            host = base.getHost();
            port = base.getPort() == -1 ? 80 : base.getPort();
            InetAddress address = InetAddress.getByName(host);
            final HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
            server.createContext("/", BackendServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }));
            // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            sServer = server;
            System.getProperties().put(TAG, server);
        } catch (BindException e) {
            throw new IllegalStateException("Backend stand-in: port " + port + " of " + host
                    + " is already in use (is another copy running?)", e);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Backend stand-in could not start on " + host + ":" + port
                    + " (is -Djdk.net.hosts.file=stubs/hosts set?)", e);
        }
    }

    /** Throws away all state and reads it again from the seed file. */
    public static void reset() {
        synchronized (LOCK) {
            try {
                sSeed = new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
                sUsers = new TreeMap<>();
                sCompanies = new TreeMap<>();
                sPromotions = new TreeMap<>();
                sReviews = new TreeMap<>();
                sCompanyBookmarks = new HashMap<>();
                sPromotionBookmarks = new HashMap<>();
                sImages = new TreeMap<>();
                sTokens = new HashMap<>();
                sLogs = new ArrayList<>();
                sLastRequest = null;
                for (File file : new File(DATA_DIR, "images").listFiles()) {
                    sImages.put(Integer.valueOf(file.getName().replace(".png", "")), Files.readAllBytes(file.toPath()));
                }
                for (JSONObject user : list(sSeed.getJSONArray("users"))) {
                    sUsers.put(user.getInt("id"), user);
                }
                for (JSONObject company : list(sSeed.getJSONArray("companies"))) {
                    sCompanies.put(company.getInt("id"), company);
                    sCompanyBookmarks.put(company.getInt("id"), ids(company.getJSONArray("bookmarks")));
                }
                for (JSONObject promotion : list(sSeed.getJSONArray("promotions"))) {
                    sPromotions.put(promotion.getInt("id"), promotion);
                    sPromotionBookmarks.put(promotion.getInt("id"), ids(promotion.getJSONArray("bookmarks")));
                }
                for (JSONObject review : list(sSeed.getJSONArray("reviews"))) {
                    review.put("created", daysAgo(review.getInt("days_ago")));
                    sReviews.put(review.getInt("id"), review);
                }
                for (JSONObject log : list(sSeed.getJSONArray("logs"))) {
                    log.put("id", sLogs.size() + 1);
                    log.put("created", daysAgo(log.getInt("days_ago")));
                    sLogs.add(log);
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Backend stand-in: can't read " + new File(DATA_DIR).getAbsolutePath(), e);
            }
        }
    }

    /** Signs a user in as POST user/login does and returns the new token (null for an unknown email). */
    public static String tokenFor(String email) {
        synchronized (LOCK) {
            JSONObject user = userByEmail(email);
            return user == null ? null : newToken(user);
        }
    }

    /** The push_token last sent to user/push for this email, or null. */
    public static String pushTokenOf(String email) {
        synchronized (LOCK) {
            JSONObject user = userByEmail(email);
            return user == null ? null : user.optString("push_token", null);
        }
    }

    /** The last request served, as "METHOD /path?query" (form and multipart fields are not included). */
    public static String lastRequest() {
        synchronized (LOCK) {
            return sLastRequest;
        }
    }

    // ---- HTTP plumbing ----

    private static class Failure extends Exception {
        final int mCode;

        Failure(int code, String error) {
            super(error);
            mCode = code;
        }
    }

    private static class Request {
        String method, path;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        Matcher match;

        boolean is(String wantedMethod, String regex) {
            match = Pattern.compile(regex).matcher(path);
            return method.equals(wantedMethod) && match.matches();
        }

        int id() {
            return Integer.parseInt(match.group(1));
        }

        String param(String name) {
            return params.get(name);
        }

        boolean has(String name) {
            return params.get(name) != null && !params.get(name).isEmpty();
        }

        String need(String name) throws Failure {
            if (!has(name)) {
                throw new Failure(400, name + "_missing");
            }
            return params.get(name);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            String apiPath = new URL(BASE_URL).getPath();
            request.path = exchange.getRequestURI().getRawPath();
            request.path = request.path.startsWith(apiPath) ? request.path.substring(apiPath.length()) : request.path;
            String query = exchange.getRequestURI().getRawQuery();
            parseForm(query, request.params);
            byte[] content = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(content, contentType.replaceFirst(".*boundary=([^;]*).*", "$1"), request);
            } else {
                parseForm(new String(content, StandardCharsets.UTF_8), request.params);
            }
            synchronized (LOCK) {
                sLastRequest = request.method + " " + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
                try {
                    Object result = dispatch(request);
                    if (result instanceof byte[]) {
                        body = (byte[]) result;
                        type = isPng(body) ? "image/png" : "image/jpeg";
                    } else {
                        body = result.toString().getBytes(StandardCharsets.UTF_8);
                    }
                } catch (Failure failure) {
                    code = failure.mCode;
                    body = error(failure.getMessage());
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            body = error("bad_request");
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = error("server_error");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] error(String error) {
        return ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // a leading CRLF lets the first delimiter match like the others
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int next = indexOf(data, delimiter, at + delimiter.length);
            int headersEnd = indexOf(data, blank, at + delimiter.length);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, at + delimiter.length, headersEnd - at - delimiter.length, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] value = Arrays.copyOfRange(data, headersEnd + blank.length, next);
                request.parts.put(name.group(1), value);
                request.params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- the API ----

    private static Object dispatch(Request r) throws Failure, JSONException {
        if (r.is("GET", "country")) {
            return sSeed.getJSONArray("countries");
        } else if (r.is("GET", "tag")) {
            return sSeed.getJSONArray("tags");
        } else if (r.is("GET", "valet")) {
            return sSeed.getJSONArray("valets");
        } else if (r.is("GET", "image/(\\d+)(\\.\\w+)?")) {
            return found(sImages.get(r.id()));
        } else if (r.is("POST", "user")) {
            return signUp(r);
        } else if (r.is("POST", "user/login")) {
            return login(r);
        } else if (r.is("POST", "user/reset")) {
            if (userByEmail(r.param("email")) == null) {
                throw new Failure(404, "user_not_found");
            }
            return new JSONObject();
        } else if (r.is("GET", "company")) {
            userOf(r);
            List<JSONObject> matching = new ArrayList<>();
            for (JSONObject company : sCompanies.values()) {
                if (companyMatches(company, r)) {
                    matching.add(company);
                }
            }
            return page(matching, false, r);
        } else if (r.is("GET", "company/(\\d+)")) {
            userOf(r);
            return company(found(sCompanies.get(r.id())), true);
        } else if (r.is("GET", "v2/company/(\\d+)")) {
            userOf(r);
            return new JSONObject().put("results", new JSONArray().put(company(found(sCompanies.get(r.id())), true)));
        } else if (r.is("GET", "company/(\\d+)/photos")) {
            userOf(r);
            JSONArray photos = found(sCompanies.get(r.id())).getJSONArray("photos");
            JSONArray result = new JSONArray();
            for (int i = 0; i < photos.length(); i++) {
                result.put(new JSONObject().put("source", imageUrl(photos.getInt(i))));
            }
            return result;
        } else if (r.is("POST", "company/(\\d+)/bookmark")) {
            int userId = userOf(r).getInt("id");
            JSONObject company = found(sCompanies.get(r.id()));
            boolean added = toggle(sCompanyBookmarks.get(r.id()), userId);
            log(userId, (added ? "You followed " : "You unfollowed ") + company.getString("name"), r.id());
            return company(company, true);
        } else if (r.is("POST", "promotion/(\\d+)/bookmark")) {
            int userId = userOf(r).getInt("id");
            JSONObject promotion = found(sPromotions.get(r.id()));
            boolean added = toggle(sPromotionBookmarks.get(r.id()), userId);
            log(userId, (added ? "You saved " : "You unsaved ") + promotion.getString("name"), promotion.getInt("company_id"));
            return promotion(promotion, true);
        } else if (r.is("GET", "promotion")) {
            userOf(r);
            List<JSONObject> matching = new ArrayList<>();
            for (JSONObject promotion : sPromotions.values()) {
                JSONObject company = sCompanies.get(promotion.getInt("company_id"));
                if ((!r.has("country_id") || company.getInt("country_id") == Integer.parseInt(r.param("country_id")))
                        && (!r.has("q") || contains(promotion.getString("name"), r.param("q")))) {
                    matching.add(promotion);
                }
            }
            return page(matching, true, r);
        } else if (r.is("POST", "review")) {
            int userId = userOf(r).getInt("id");
            JSONObject company = found(sCompanies.get(Integer.parseInt(r.need("company_id"))));
            JSONObject review = new JSONObject().put("id", nextId(sReviews)).put("company_id", company.getInt("id"))
                    .put("user_id", userId).put("rating", Integer.parseInt(r.need("rating")))
                    .put("review", r.need("review")).put("created", daysAgo(0));
            sReviews.put(review.getInt("id"), review);
            log(userId, "You reviewed " + company.getString("name"), company.getInt("id"));
            return review(review);
        } else if (r.is("PUT", "review/(\\d+)")) {
            int userId = userOf(r).getInt("id");
            JSONObject review = found(sReviews.get(r.id()));
            if (review.getInt("user_id") != userId) {
                throw new Failure(403, "not_your_review");
            }
            int rating = Integer.parseInt(r.need("rating"));
            review.put("rating", rating).put("review", r.need("review"));
            return review(review);
        } else if (r.is("GET", "log")) {
            int userId = userOf(r).getInt("id");
            JSONArray result = new JSONArray();
            for (int i = sLogs.size() - 1; i >= 0; i--) {
                JSONObject log = sLogs.get(i);
                if (log.getInt("user_id") == userId) {
                    result.put(new JSONObject().put("id", log.getInt("id")).put("log", log.getString("log"))
                            .put("created", log.getString("created"))
                            .put("extra", new JSONObject().put("company_id", log.getInt("company_id"))));
                }
            }
            return result;
        } else if (r.is("GET", "user/me")) {
            JSONObject user = userOf(r);
            int userId = user.getInt("id");
            JSONObject result = user(user, r.param("token"));
            JSONArray promotions = new JSONArray();
            for (JSONObject promotion : sPromotions.values()) {
                if (sPromotionBookmarks.get(promotion.getInt("id")).contains(userId)) {
                    promotions.put(promotion(promotion, true));
                }
            }
            JSONArray companies = new JSONArray();
            for (JSONObject company : sCompanies.values()) {
                if (sCompanyBookmarks.get(company.getInt("id")).contains(userId)) {
                    companies.put(company(company, true));
                }
            }
            return result.put("promotionBookmarks", promotions).put("companyBookmarks", companies);
        } else if (r.is("PUT", "user/me")) {
            JSONObject user = userOf(r);
            if (r.has("first_name")) {
                user.put("first_name", r.param("first_name"));
            }
            if (r.has("last_name")) {
                user.put("last_name", r.param("last_name"));
            }
            return user(user, r.param("token"));
        } else if (r.is("POST", "user/password")) {
            userOf(r).put("password", r.need("new_password"));
            return new JSONObject();
        } else if (r.is("POST", "user/image")) {
            JSONObject user = userOf(r);
            byte[] image = r.parts.get("qqfile");
            if (image == null || image.length == 0) {
                throw new Failure(400, "file_missing");
            }
            int imageId = nextId(sImages);
            sImages.put(imageId, image);
            user.put("image_id", imageId);
            return user(user, r.param("token"));
        } else if (r.is("POST", "user/push")) {
            userOf(r).put("push_type", r.param("type")).put("push_token", r.param("push_token"));
            return new JSONObject();
        } else if (r.is("POST", "user/logout")) {
            userOf(r);
            sTokens.remove(r.param("token"));
            return new JSONObject();
        }
        throw new Failure(404, "not_found");
    }

    private static JSONObject signUp(Request r) throws Failure, JSONException {
        JSONObject user = new JSONObject().put("id", nextId(sUsers)).put("email", r.need("email"))
                .put("password", r.need("password")).put("first_name", r.need("first_name"))
                .put("last_name", r.need("last_name")).put("image_id", JSONObject.NULL);
        if (userByEmail(r.param("email")) != null) {
            throw new Failure(400, "email_taken");
        }
        sUsers.put(user.getInt("id"), user);
        return user(user, newToken(user));
    }

    private static JSONObject login(Request r) throws Failure, JSONException {
        JSONObject user = userByEmail(r.param("email"));
        if (user == null) {
            throw new Failure(400, "user_not_found");
        }
        if (!user.getString("password").equals(r.param("password"))) {
            throw new Failure(400, "password_incorrect");
        }
        return user(user, newToken(user));
    }

    private static JSONObject userOf(Request r) throws Failure {
        Integer id = sTokens.get(r.param("token"));
        if (id == null) {
            throw new Failure(401, "invalid_token");
        }
        return sUsers.get(id);
    }

    private static boolean companyMatches(JSONObject company, Request r) throws JSONException {
        JSONObject details = company.getJSONObject("details");
        JSONObject address = company.getJSONObject("address");
        if (r.has("country_id") && company.getInt("country_id") != Integer.parseInt(r.param("country_id"))) {
            return false;
        }
        if (r.has("tag")) {
            boolean tagged = false;
            for (int i = 0; i < details.getJSONArray("tags").length(); i++) {
                tagged |= details.getJSONArray("tags").getString(i).equalsIgnoreCase(r.param("tag"));
            }
            if (!tagged) {
                return false;
            }
        }
        if (r.has("q") && !contains(company.getString("name"), r.param("q"))) {
            return false;
        }
        if (r.has("lat") && r.has("lng") && r.has("radius")) {
            double metres = distance(Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lng")),
                    Double.parseDouble(address.getString("latitude")), Double.parseDouble(address.getString("longitude")));
            return metres <= Double.parseDouble(r.param("radius"));
        }
        return true;
    }

    /** Haversine distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject page(List<JSONObject> matching, boolean promotions, Request r) throws JSONException {
        int skip = r.has("skip") ? Integer.parseInt(r.param("skip")) : 0;
        int limit = r.has("limit") ? Integer.parseInt(r.param("limit")) : matching.size();
        JSONArray results = new JSONArray();
        for (int i = skip; i < matching.size() && i < skip + limit; i++) {
            JSONObject item = matching.get(i);
            results.put(promotions ? promotion(item, true) : company(item, true));
        }
        return new JSONObject().put("total", matching.size()).put("results", results);
    }

    // ---- JSON shapes ----

    private static JSONObject company(JSONObject c, boolean withPromotions) throws JSONException {
        int id = c.getInt("id");
        JSONObject o = new JSONObject().put("id", id).put("name", c.getString("name"))
                .put("country_id", c.getInt("country_id"))
                .put("image_id", c.get("image_id")).put("image", image(c.get("image_id")))
                .put("cover_id", c.get("cover_id")).put("cover", image(c.get("cover_id")))
                .put("address", c.getJSONObject("address")).put("details", c.getJSONObject("details"));
        JSONArray reviews = new JSONArray();
        for (JSONObject review : sReviews.values()) {
            if (review.getInt("company_id") == id) {
                reviews.put(review(review));
            }
        }
        JSONArray videos = new JSONArray();
        for (JSONObject video : list(c.getJSONArray("videos"))) {
            videos.put(new JSONObject().put("url", video.getString("url")).put("thumbnail", imageUrl(video.getInt("thumbnail_id"))));
        }
        o.put("reviews", reviews).put("videos", videos).put("bookmarks", idObjects(sCompanyBookmarks.get(id)))
                .put("bookmark_count", sCompanyBookmarks.get(id).size());
        if (withPromotions) {
            JSONArray promotions = new JSONArray();
            for (JSONObject promotion : sPromotions.values()) {
                if (promotion.getInt("company_id") == id) {
                    promotions.put(promotion(promotion, false));
                }
            }
            o.put("promotions", promotions);
        }
        return o;
    }

    private static JSONObject promotion(JSONObject p, boolean withCompany) throws JSONException {
        int id = p.getInt("id");
        JSONObject o = new JSONObject().put("id", id).put("name", p.getString("name"))
                .put("company_id", p.getInt("company_id"))
                .put("image_id", p.get("image_id")).put("image", image(p.get("image_id")))
                .put("bookmarks", idObjects(sPromotionBookmarks.get(id)));
        if (withCompany) {
            o.put("company", company(sCompanies.get(p.getInt("company_id")), false));
        }
        return o;
    }

    private static JSONObject review(JSONObject r) throws JSONException {
        JSONObject user = sUsers.get(r.getInt("user_id"));
        JSONObject author = new JSONObject().put("id", user.getInt("id")).put("name", name(user))
                .put("fbid", JSONObject.NULL).put("image_id", user.get("image_id")).put("image", image(user.get("image_id")));
        return new JSONObject().put("id", r.getInt("id")).put("company_id", r.getInt("company_id"))
                .put("rating", r.getInt("rating")).put("review", r.getString("review"))
                .put("created", r.getString("created")).put("user", author);
    }

    private static JSONObject user(JSONObject u, String token) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("email", u.getString("email"))
                .put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"))
                .put("name", name(u)).put("token", token).put("fbid", JSONObject.NULL)
                .put("image_id", u.get("image_id")).put("image", image(u.get("image_id")));
    }

    private static String name(JSONObject user) throws JSONException {
        return user.getString("first_name") + " " + user.getString("last_name");
    }

    private static Object image(Object imageId) throws JSONException {
        if (imageId == null || imageId == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        String url = imageUrl((Integer) imageId);
        return new JSONObject().put("url", url).put("url_small", url);
    }

    /** Images live at BASE_URL + "image/{id}.png" (uploads that are no PNG end in ".jpg"). */
    private static String imageUrl(int imageId) {
        byte[] bytes = sImages.get(imageId);
        return BASE_URL + "image/" + imageId + (bytes == null || isPng(bytes) ? ".png" : ".jpg");
    }

    // ---- small helpers ----

    private static <T> T found(T item) throws Failure {
        if (item == null) {
            throw new Failure(404, "not_found");
        }
        return item;
    }

    private static JSONObject userByEmail(String email) {
        for (JSONObject user : sUsers.values()) {
            if (user.optString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static String newToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sTokens.put(token, user.optInt("id"));
        return token;
    }

    private static boolean toggle(Set<Integer> bookmarks, int userId) {
        if (bookmarks.remove(userId)) {
            return false;
        }
        bookmarks.add(userId);
        return true;
    }

    private static void log(int userId, String text, int companyId) throws JSONException {
        sLogs.add(new JSONObject().put("id", sLogs.size() + 1).put("user_id", userId).put("log", text)
                .put("company_id", companyId).put("created", daysAgo(0)));
    }

    private static int nextId(TreeMap<Integer, ?> map) {
        return map.isEmpty() ? 1 : map.lastKey() + 1;
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    private static Set<Integer> ids(JSONArray array) throws JSONException {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getInt(i));
        }
        return ids;
    }

    private static JSONArray idObjects(Set<Integer> ids) throws JSONException {
        JSONArray array = new JSONArray();
        for (int id : ids) {
            array.put(new JSONObject().put("id", id));
        }
        return array;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static boolean isPng(byte[] bytes) {
        return bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }

    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));
    }
}
