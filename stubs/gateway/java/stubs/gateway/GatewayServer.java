/*
 * Stand-in for the app's server, gateway.php, which cannot be had here. A small working server
 * on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps accounts, places (the "users"),
 * categories, extras, offers, orders, messages and uploaded files in memory, starts from a seed
 * file, does each command of the "Server protocol" (shared/PROJECT.md) for real and serves the
 * files it holds. It is no billing service (an order stays unpaid and grants nothing) and sends
 * no mail. Tests and the app's start run it in their own JVM.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayServer {
    /**
     * The state, guarded by this object: read it between requests or synchronized on the server.
     * Records hold the server's own files as relative addresses ("files/x.png"); answers expand
     * them to address() + "files/x.png". A deleted place or extra stays as
     * {uid, deleted: 1, last_modified} (an extra also with user_uid).
     */
    // Accounts by lower-case e-mail: email, name, password, password_change_request, user_uid
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    public final Map<String, JSONObject> categories = new LinkedHashMap<>();
    public final Map<String, JSONObject> places = new LinkedHashMap<>();
    public final Map<String, JSONObject> extras = new LinkedHashMap<>();
    public final List<JSONObject> offers = new ArrayList<>();
    // Orders: uid, email, user_uid, uids, totals, status "unpaid", created_time
    public final List<JSONObject> orders = new ArrayList<>();
    // contact_request and credits_request messages: cmd, the fields sent, created_time
    public final List<JSONObject> messages = new ArrayList<>();
    // E-mails of the accounts that like a place, by place uid
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    // File being uploaded in chunks, by place uid|field|extra_id|index
    private final Map<String, String> uploads = new HashMap<>();
    private int uploadCount;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private static class StoredFile {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        String type;
    }

    private static class GatewayError extends Exception {
        GatewayError(String message) {
            super(message);
        }
    }

    /** Loads the seed and serves on 127.0.0.1 at port (0: a free one). */
    public static GatewayServer start(File seed, int port) {
        GatewayServer gateway = new GatewayServer();
        try {
            gateway.load(seed);
            gateway.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException("Gateway stand-in cannot start: " + ex, ex);
        }
        gateway.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "gateway");
                thread.setDaemon(true);
                return thread;
            }
        });
        gateway.server.setExecutor(gateway.executor);
        gateway.server.createContext("/", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    /** The base address, e.g. http://127.0.0.1:PORT/ (the app requests address() + "gateway.php"). */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private GatewayServer() {
    }

    private void load(File seed) throws IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        String now = now();
        JSONArray list = root.getJSONArray("accounts");
        for (int i = 0; i < list.length(); ++i) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("email").toLowerCase(Locale.ROOT), account);
        }
        list = root.getJSONArray("categories");
        for (int i = 0; i < list.length(); ++i) {
            JSONObject category = list.getJSONObject(i);
            if (!category.has("last_modified"))
                category.put("last_modified", now);
            categories.put(category.getString("uid"), category);
        }
        list = root.getJSONArray("places");
        for (int i = 0; i < list.length(); ++i) {
            JSONObject place = list.getJSONObject(i);
            if (!place.has("last_modified"))
                place.put("last_modified", now);
            place.put("num_likes", place.optInt("num_likes", 0));
            places.put(place.getString("uid"), place);
        }
        list = root.getJSONArray("extras");
        for (int i = 0; i < list.length(); ++i) {
            JSONObject extra = list.getJSONObject(i);
            if (!extra.has("last_modified"))
                extra.put("last_modified", now);
            if (!extra.has("created_time"))
                extra.put("created_time", now);
            extras.put(extra.getString("uid"), extra);
        }
        list = root.getJSONArray("offers");
        for (int i = 0; i < list.length(); ++i)
            offers.add(list.getJSONObject(i));
        File[] seedFiles = new File(seed.getAbsoluteFile().getParentFile(), "files").listFiles();
        for (int i = 0; seedFiles != null && i < seedFiles.length; ++i) {
            StoredFile file = new StoredFile();
            file.data.write(Files.readAllBytes(seedFiles[i].toPath()));
            file.type = contentType(extension(seedFiles[i].getName()));
            files.put("files/" + seedFiles[i].getName(), file);
        }
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/gateway.php"))
                gateway(exchange);
            else if (path.startsWith("/files/"))
                serveFile(exchange, path.substring(1));
            else
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            send(exchange, 500, "text/plain", ex.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void gateway(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), parameters);
        if ("POST".equals(exchange.getRequestMethod()))
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), parameters);
        String cmd = parameters.get("cmd");
        if ("terms".equals(cmd)) {
            send(exchange, 200, "application/pdf", termsPdf(parameters.get("lang")));
            return;
        }
        String answer;
        synchronized (this) {
            try {
                try {
                    answer = new JSONObject().put("result", command(cmd, parameters)).toString();
                } catch (GatewayError ex) {
                    answer = new JSONObject().put("error", ex.getMessage()).toString();
                } catch (JSONException ex) {
                    answer = new JSONObject().put("error", "Malformed JSON: " + ex.getMessage()).toString();
                }
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] data;
        String type;
        synchronized (this) {
            StoredFile file = files.get(name);
            if (file == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            data = file.data.toByteArray();
            type = file.type;
        }
        send(exchange, 200, type, data);
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }

    private static void parseForm(String form, Map<String, String> parameters) throws IOException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            if (!key.isEmpty())
                parameters.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) > 0)
            output.write(buffer, 0, count);
        return output.toByteArray();
    }

    // Commands

    private Object command(String cmd, Map<String, String> p) throws GatewayError, JSONException {
        if (cmd == null)
            throw new GatewayError("Missing field: cmd");
        switch (cmd) {
            case "category,user,extra":
                return sync(p);
            case "login":
                return login(p);
            case "register":
                return register(p);
            case "recover_password":
                return recoverPassword(p);
            case "change_password":
                return changePassword(p);
            case "delete_account":
                return deleteAccount(p);
            case "contact_request":
            case "credits_request":
                return message(cmd, p);
            case "like":
                return like(p);
            case "update_page":
                return updatePage(p);
            case "add":
            case "append":
                return upload(cmd.equals("add"), p);
            case "extra_offer":
                return extraOffer();
            case "order_extras":
                return orderExtras(p);
            default:
                throw new GatewayError("Unknown command: " + cmd);
        }
    }

    private JSONObject sync(Map<String, String> p) throws GatewayError, JSONException {
        Date newerThan = null;
        if (p.get("newer_than") != null) {
            try {
                newerThan = dateFormat.parse(p.get("newer_than"));
            } catch (ParseException ex) {
                throw new GatewayError("Malformed newer_than: " + p.get("newer_than"));
            }
        }
        String liker = emailOfPlace(p.get("uuid"));
        JSONArray categoryList = new JSONArray(), userList = new JSONArray(), extraList = new JSONArray();
        for (JSONObject category : categories.values())
            if (changedSince(category, newerThan))
                categoryList.put(out(category));
        for (JSONObject place : places.values())
            if (changedSince(place, newerThan))
                userList.put(placeOut(place, liker));
        for (JSONObject extra : extrasByUid())
            if (changedSince(extra, newerThan))
                extraList.put(out(extra));
        return new JSONObject().put("category", categoryList).put("user", userList).put("extra", extraList);
    }

    private JSONObject login(Map<String, String> p) throws GatewayError, JSONException {
        JSONObject account = account(p);
        JSONObject user = placeOut(places.get(account.getString("user_uid")), account.getString("email"));
        return new JSONObject().put("user", user).put("extra", extrasOf(account.getString("user_uid")));
    }

    private JSONObject register(Map<String, String> p) throws GatewayError, JSONException {
        String email = required(p, "email");
        String password = required(p, "password");
        if (email.indexOf('@') < 1)
            throw new GatewayError("Invalid e-mail address: " + email);
        if (accounts.containsKey(email.toLowerCase(Locale.ROOT)))
            throw new GatewayError("E-mail address already registered: " + email);
        String name = p.get("name") == null ? "" : p.get("name");
        String uid = "place-" + UUID.randomUUID();
        JSONObject place = new JSONObject();
        for (String key : new String[] { "address", "city", "country", "facebook", "icon_url", "image_url",
                "nickname", "opening_days", "opening_hours", "phone", "text", "website", "youtube" })
            place.put(key, "");
        place.put("uid", uid).put("name", name).put("email", email).put("latitude", 0.0).put("longitude", 0.0)
                .put("num_likes", 0).put("last_modified", now());
        places.put(uid, place);
        accounts.put(email.toLowerCase(Locale.ROOT), new JSONObject().put("email", email).put("name", name)
                .put("password", password).put("password_change_request", false).put("user_uid", uid));
        return new JSONObject();
    }

    private JSONObject recoverPassword(Map<String, String> p) throws GatewayError, JSONException {
        String email = required(p, "email");
        JSONObject account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null)
            throw new GatewayError("Unknown account: " + email);
        String letters = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; ++i)
            password.append(letters.charAt(random.nextInt(letters.length())));
        // No mail: the new password stays in the account record for a test to read
        account.put("password", password.toString()).put("password_change_request", true);
        return new JSONObject();
    }

    private JSONObject changePassword(Map<String, String> p) throws GatewayError, JSONException {
        String uid = required(p, "uid");
        String newPassword = required(p, "new_password");
        JSONObject account = accountOfPlace(uid);
        if (account == null)
            throw new GatewayError("Unknown account: " + uid);
        String oldPassword = p.get("old_password");
        // Without the old password only a requested change (after recover_password) is allowed
        if (oldPassword == null && !account.optBoolean("password_change_request"))
            throw new GatewayError("Missing field: old_password");
        if (oldPassword != null && !oldPassword.equals(account.getString("password")))
            throw new GatewayError("Wrong password");
        account.put("password", newPassword).put("password_change_request", false);
        return new JSONObject();
    }

    private JSONObject deleteAccount(Map<String, String> p) throws GatewayError, JSONException {
        JSONObject account = account(p);
        String email = account.getString("email");
        String uid = account.getString("user_uid");
        accounts.remove(email.toLowerCase(Locale.ROOT));
        String now = now();
        for (Map.Entry<String, Set<String>> entry : likes.entrySet()) {
            if (entry.getValue().remove(email) && places.get(entry.getKey()).has("name")) {
                JSONObject place = places.get(entry.getKey());
                place.put("num_likes", Math.max(0, place.optInt("num_likes") - 1)).put("last_modified", now);
            }
        }
        likes.remove(uid);
        places.put(uid, new JSONObject().put("uid", uid).put("deleted", 1).put("last_modified", now));
        for (JSONObject extra : new ArrayList<>(extras.values())) {
            if (uid.equals(extra.optString("user_uid")) && !extra.has("deleted")) {
                extras.put(extra.getString("uid"), new JSONObject().put("uid", extra.getString("uid"))
                        .put("user_uid", uid).put("deleted", 1).put("last_modified", now));
            }
        }
        return new JSONObject();
    }

    private JSONObject message(String cmd, Map<String, String> p) throws GatewayError, JSONException {
        JSONObject message = new JSONObject().put("cmd", cmd);
        if (cmd.equals("contact_request")) {
            message.put("request", new JSONObject(required(p, "request")));
            if (p.get("user_id") != null && livePlace(p.get("user_id")) == null)
                throw new GatewayError("Unknown place: " + p.get("user_id"));
            message.put("user_id", p.get("user_id")).put("uuid", p.get("uuid"));
        } else {
            required(p, "message");
            for (Map.Entry<String, String> entry : p.entrySet())
                message.put(entry.getKey(), entry.getValue());
        }
        messages.add(message.put("created_time", now()));
        return new JSONObject();
    }

    private JSONObject like(Map<String, String> p) throws GatewayError, JSONException {
        JSONObject account = account(p);
        String uid = required(p, "uid");
        String liked = required(p, "liked");
        JSONObject place = livePlace(uid);
        if (place == null)
            throw new GatewayError("Unknown place: " + uid);
        Set<String> likers = likes.get(uid);
        if (likers == null)
            likes.put(uid, likers = new HashSet<>());
        boolean changed = ("1".equals(liked) || "true".equals(liked)) ?
                likers.add(account.getString("email")) : likers.remove(account.getString("email"));
        if (changed) {
            int numLikes = place.optInt("num_likes") + (likers.contains(account.getString("email")) ? 1 : -1);
            place.put("num_likes", Math.max(0, numLikes)).put("last_modified", now());
        }
        return new JSONObject().put("num_likes", place.optInt("num_likes"));
    }

    private JSONObject updatePage(Map<String, String> p) throws GatewayError, JSONException {
        JSONObject account = account(p);
        String uid = required(p, "uid");
        if (!uid.equals(account.getString("user_uid")))
            throw new GatewayError("Not the page of this account: " + uid);
        JSONObject place = livePlace(uid);
        JSONObject user = (JSONObject) relative(new JSONObject(required(p, "user")));
        for (String key : new String[] { "address", "city", "country", "email", "facebook", "name",
                "opening_days", "opening_hours", "phone", "text", "website", "youtube" })
            place.put(key, text(user, key) == null ? "" : text(user, key));
        place.put("latitude", user.optDouble("latitude", 0)).put("longitude", user.optDouble("longitude", 0));
        String categoryId = text(user, "category_id");
        if (categoryId != null && !categories.containsKey(categoryId))
            throw new GatewayError("Unknown category: " + categoryId);
        place.put("category_id", categoryId);
        String imageUrl = url(text(user, "image_url"), text(place, "image_url"));
        String iconUrl = url(text(user, "icon_url"), text(place, "icon_url"));
        place.put("image_url", imageUrl == null ? "" : imageUrl).put("icon_url", iconUrl == null ? "" : iconUrl);
        JSONArray imageUrls = user.optJSONArray("image_urls");
        place.put("image_urls", imageUrls);
        String now = now();
        if (p.get("extras") != null) {
            JSONArray list = new JSONArray(p.get("extras"));
            for (int i = 0; i < list.length(); ++i) {
                JSONObject item = (JSONObject) relative(list.getJSONObject(i));
                JSONObject extra = extras.get(item.optString("uid"));
                if (extra == null || extra.has("deleted") || !uid.equals(extra.getString("user_uid")))
                    throw new GatewayError("Unknown extra: " + item.optString("uid"));
                // Type, quantity and validity stay the server's: only the items change
                extra.put("content", content(extra, item.optJSONArray("content"))).put("last_modified", now);
            }
        }
        place.put("last_modified", now);
        return new JSONObject().put("user", placeOut(place, account.getString("email")));
    }

    /** The new items of an extra; addresses of the device (files still to come) keep the old ones. */
    private JSONArray content(JSONObject extra, JSONArray items) throws JSONException {
        String type = extra.getString("type");
        JSONArray old = extra.optJSONArray("content");
        JSONArray result = new JSONArray();
        int count = type.equals("video") ? 1 : extra.getInt("quantity");
        for (int i = 0; i < count; ++i) {
            JSONObject item = items == null ? null : items.optJSONObject(i);
            JSONObject oldItem = old == null ? null : old.optJSONObject(i);
            if (item == null) {
                result.put(type.equals("photo") || type.equals("video") ? new JSONObject() : JSONObject.NULL);
                continue;
            }
            JSONObject newItem = new JSONObject();
            boolean deleted = item.optBoolean("deleted") || item.optInt("deleted") == 1;
            if (type.equals("address")) {
                newItem = item;
            } else if (type.equals("event")) {
                for (String key : new String[] { "title", "text", "publish_date", "start_date", "end_date" })
                    newItem.put(key, text(item, key));
                newItem.put("image_url", url(text(item, "image_url"), text(oldItem, "image_url")));
                // Published once it is complete
                boolean complete = text(item, "title") != null && !text(item, "title").isEmpty();
                for (String key : new String[] { "publish_date", "start_date", "end_date" })
                    complete &= date(text(item, key)) != null;
                newItem.put("published", complete);
            } else if (!deleted) {
                newItem.put("image_url", url(text(item, "image_url"), text(oldItem, "image_url")));
                if (type.equals("video"))
                    newItem.put("video_url", url(text(item, "video_url"), text(oldItem, "video_url")));
            }
            result.put(newItem);
        }
        return result;
    }

    private JSONObject upload(boolean add, Map<String, String> p) throws GatewayError, JSONException {
        String to = required(p, "to");
        JSONObject account = accountOfPlace(to);
        if (account == null)
            throw new GatewayError("Unknown account: " + to);
        if (!required(p, "password").equals(account.getString("password")))
            throw new GatewayError("Wrong password");
        String uid = account.getString("user_uid");
        String field = required(p, "field");
        if (!field.equals("image_url") && !field.equals("video_url"))
            throw new GatewayError("Unknown field: " + field);
        byte[] data;
        long offset;
        try {
            data = Base64.getMimeDecoder().decode(required(p, "data"));
            offset = Long.parseLong(p.get("offset") == null ? "0" : p.get("offset"));
        } catch (IllegalArgumentException ex) {
            throw new GatewayError("Malformed data or offset");
        }
        String extraId = p.get("extra_id");
        int index;
        try {
            index = p.get("index") == null ? 0 : Integer.parseInt(p.get("index"));
        } catch (NumberFormatException ex) {
            throw new GatewayError("Malformed index: " + p.get("index"));
        }
        // The record that gets the file's address: the place, or item index of the extra
        JSONObject record = livePlace(uid);
        JSONArray content = null;
        if (extraId != null) {
            record = extras.get(extraId);
            if (record == null || record.has("deleted") || !uid.equals(record.getString("user_uid")))
                throw new GatewayError("Unknown extra: " + extraId);
            int count = record.getString("type").equals("video") ? 1 : record.getInt("quantity");
            if (index < 0 || index >= count)
                throw new GatewayError("No slot " + index + " in extra " + extraId);
            content = record.optJSONArray("content");
            if (content == null)
                record.put("content", content = new JSONArray());
        } else if (!field.equals("image_url")) {
            throw new GatewayError("Missing field: extra_id");
        }
        String key = uid + "|" + field + "|" + extraId + "|" + index;
        String name;
        if (add) {
            if (offset != 0)
                throw new GatewayError("A file starts at offset 0");
            String extension = p.get("extension") == null || !p.get("extension").matches("[A-Za-z0-9]{1,8}") ?
                    "dat" : p.get("extension").toLowerCase(Locale.ROOT);
            name = "files/upload-" + (++uploadCount) + "." + extension;
            StoredFile file = new StoredFile();
            String type = p.get("mime-type");
            file.type = type == null || type.isEmpty() ? contentType(extension) : type;
            files.put(name, file);
            uploads.put(key, name);
            if (content == null) {
                record.put(field, name);
            } else {
                JSONObject item = content.optJSONObject(index);
                if (item == null)
                    item = new JSONObject();
                item.remove("deleted");
                content.put(index, item.put(field, name));
            }
        } else {
            name = uploads.get(key);
            if (name == null)
                throw new GatewayError("No file started for " + field + " (add comes first)");
            if (offset != files.get(name).data.size())
                throw new GatewayError("Offset " + offset + " does not follow the " + files.get(name).data.size() + " bytes received");
        }
        StoredFile file = files.get(name);
        file.data.write(data, 0, data.length);
        record.put("last_modified", now());
        return new JSONObject().put("url", address() + name).put("size", file.data.size());
    }

    private JSONObject extraOffer() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject offer : offers)
            list.put(new JSONObject(offer.toString()));
        return new JSONObject().put("extra_offer", list);
    }

    private JSONObject orderExtras(Map<String, String> p) throws GatewayError, JSONException {
        JSONObject account = account(p);
        JSONObject order = new JSONObject(required(p, "order"));
        JSONArray uids = order.optJSONArray("uids");
        if (uids == null || uids.length() == 0)
            throw new GatewayError("Empty order");
        int totals = 0;
        for (int i = 0; i < uids.length(); ++i) {
            JSONObject offer = null;
            for (JSONObject candidate : offers)
                if (candidate.getString("uid").equals(uids.optString(i)))
                    offer = candidate;
            if (offer == null)
                throw new GatewayError("Unknown offer: " + uids.optString(i));
            totals += offer.getInt("price");
        }
        if (order.optInt("totals", -1) != totals)
            throw new GatewayError("Totals " + order.opt("totals") + " do not match the offers (" + totals + ")");
        // No billing: the order stays unpaid and grants nothing
        JSONObject record = new JSONObject().put("uid", "order-" + UUID.randomUUID())
                .put("email", account.getString("email")).put("user_uid", account.getString("user_uid"))
                .put("uids", uids).put("totals", totals).put("status", "unpaid").put("created_time", now());
        orders.add(record);
        return new JSONObject().put("extra_order", new JSONObject(record.toString()));
    }

    /** A one-page PDF with one line of text, its cross-reference offsets counted as it is written. */
    private static byte[] termsPdf(String lang) {
        String language = lang == null || !lang.matches("[A-Za-z-]{1,8}") ? "en" : lang;
        String stream = "BT /F1 14 Tf 40 780 Td (Terms of use - gateway stand-in, language " + language + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; ++i) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // Helpers

    private static String required(Map<String, String> p, String key) throws GatewayError {
        String value = p.get(key);
        if (value == null || value.isEmpty())
            throw new GatewayError("Missing field: " + key);
        return value;
    }

    /** The account of email and password. */
    private JSONObject account(Map<String, String> p) throws GatewayError, JSONException {
        String email = required(p, "email");
        String password = required(p, "password");
        JSONObject account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null)
            throw new GatewayError("Unknown account: " + email);
        if (!password.equals(account.getString("password")))
            throw new GatewayError("Wrong password");
        return account;
    }

    private JSONObject accountOfPlace(String uid) {
        for (JSONObject account : accounts.values())
            if (account.optString("user_uid").equals(uid))
                return account;
        return null;
    }

    private String emailOfPlace(String uid) {
        JSONObject account = uid == null ? null : accountOfPlace(uid);
        return account == null ? null : account.optString("email");
    }

    private JSONObject livePlace(String uid) {
        JSONObject place = places.get(uid);
        return place == null || place.has("deleted") ? null : place;
    }

    /** The extras by uid descending (as text), the order in which the app's cache reads them back. */
    private List<JSONObject> extrasByUid() {
        List<JSONObject> list = new ArrayList<>(extras.values());
        list.sort((a, b) -> b.optString("uid").compareTo(a.optString("uid")));
        return list;
    }

    private JSONArray extrasOf(String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject extra : extrasByUid())
            if (uid.equals(extra.optString("user_uid")) && !extra.has("deleted"))
                list.put(out(extra));
        return list;
    }

    /**
     * A place as answered: own addresses expanded, with like (for liker) and, for a place with an
     * account, its password_change_request, unless deleted.
     */
    private JSONObject placeOut(JSONObject place, String liker) throws JSONException {
        JSONObject result = out(place);
        if (!place.has("deleted")) {
            Set<String> likers = likes.get(place.getString("uid"));
            result.put("like", liker != null && likers != null && likers.contains(liker));
            JSONObject account = accountOfPlace(place.getString("uid"));
            if (account != null)
                result.put("password_change_request", account.optBoolean("password_change_request"));
        }
        return result;
    }

    private boolean changedSince(JSONObject record, Date newerThan) {
        Date lastModified = date(text(record, "last_modified"));
        return newerThan == null || lastModified == null || !lastModified.before(newerThan);
    }

    /** A copy of record with its relative addresses (files/...) made absolute. */
    private JSONObject out(JSONObject record) throws JSONException {
        return (JSONObject) absolute(new JSONObject(record.toString()));
    }

    private Object absolute(Object value) throws JSONException {
        if (value instanceof String && ((String) value).startsWith("files/"))
            return address() + value;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, absolute(object.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); ++i)
                array.put(i, absolute(array.get(i)));
        }
        return value;
    }

    private Object relative(Object value) throws JSONException {
        if (value instanceof String && ((String) value).startsWith(address() + "files/"))
            return ((String) value).substring(address().length());
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, relative(object.get(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); ++i)
                array.put(i, relative(array.get(i)));
        }
        return value;
    }

    /** A file address sent by the app: kept when it is no address on the device, else the old one stays (the upload follows). */
    private static String url(String sent, String old) {
        if (sent == null || sent.isEmpty())
            return null;
        return sent.startsWith("files/") || sent.startsWith("http") ? sent : old;
    }

    /** A text field, null when missing or JSON null (org.json's optString gives "null" for those). */
    private static String text(JSONObject object, String key) {
        return object == null || !object.has(key) || object.isNull(key) ? null : object.optString(key);
    }

    private Date date(String text) {
        try {
            return text == null ? null : dateFormat.parse(text);
        } catch (ParseException ex) {
            return null;
        }
    }

    private String now() {
        return dateFormat.format(new Date());
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String contentType(String extension) {
        switch (extension) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "mp4":
                return "video/mp4";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }
}
