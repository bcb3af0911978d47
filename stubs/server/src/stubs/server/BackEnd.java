// A stand-in for the app's servers (login/command/org/media back end, identity server, app catalogue,
// resource, on-demand and sermon hosts), for runs and tests on this machine only. It computes every reply
// from the request and from the files under its data dir, and keeps what the app posts in <dataDir>/state.
// Run: java stubs/server/src/stubs/server/BackEnd.java [port] [dataDir]   (defaults 8377, stubs/server/data)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class BackEnd {
    static final String OK = "ok";
    final HttpServer http;
    final Path data, state;
    /** Everything the app posted: accounts, sessions, user content, feedback, EULA answers, receipts, topics. */
    final Map<String, Object> db;
    /** Short-lived identity state (authorization and device codes); not kept across restarts. */
    final Map<String, Map<String, Object>> codes = new HashMap<>();
    long lastStamp;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8377;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, dir);
        System.out.println("BackEnd stand-in on http://127.0.0.1:" + port + "/ with data " + dir.toAbsolutePath());
    }

    public static BackEnd start(int port, Path dataDir) throws IOException {
        return new BackEnd(port, dataDir);
    }

    BackEnd(int port, Path dataDir) throws IOException {
        data = dataDir.toAbsolutePath().normalize();
        state = data.resolve("state");
        Files.createDirectories(state.resolve("files"));
        Files.createDirectories(state.resolve("feedback"));
        Path saved = state.resolve("db.json");
        db = Files.exists(saved) ? map(Json.parse(Files.readString(saved))) : new LinkedHashMap<>();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** A test's own call only: records a paid receipt of the item for the user, as a store's payment would; nothing else makes one valid. */
    public synchronized void recordPayment(String userId, String itemId) {
        list(db, "receipts").add(obj("userId", userId, "itemId", itemId, "valid", true));
        save();
    }

    // ============================================================================================
    // Requests
    // ============================================================================================

    static final class Req {
        HttpExchange ex;
        String method, path, base;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        Object json;
        String status = "200";

        String get(String... keys) {
            for (String k : keys)
                for (Map.Entry<String, String> e : p.entrySet())
                    if (e.getKey().equalsIgnoreCase(k) && !e.getValue().isEmpty()) return e.getValue();
            return "";
        }

        /** A field sent as JSON text (multipart part, form value) or the JSON body itself. */
        Map<String, Object> obj(String key) {
            String s = get(key);
            if (s.startsWith("{")) return map(Json.parse(s));
            return json instanceof Map ? map(json) : new LinkedHashMap<>();
        }
    }

    void handle(HttpExchange ex) {
        try (ex) {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            if (type.startsWith("multipart/")) parseMultipart(body, type, r);
            else if (type.contains("x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            else if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{") || text.startsWith("[")) {
                    r.json = Json.parse(text);
                    if (r.json instanceof Map) map(r.json).forEach((k, v) -> r.p.putIfAbsent(k, v instanceof String ? (String) v : Json.write(v)));
                } else parseForm(text, r.p);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) r.p.put("bearer", auth.substring(7));
            route(r);
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String type, Req r) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) r.files.put(name, bytes);
            else r.p.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    void route(Req r) throws IOException {
        String path = r.path;
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        String area = seg.isEmpty() ? "" : seg.get(0);
        List<String> rest = seg.isEmpty() ? seg : seg.subList(1, seg.size());
        switch (area) {
            case "login": case "command": case "org": service(r, rest); return;
            case "identity": identity(r, rest); return;
            case "media": media(r, rest); return;
            case "appcatalog": appCatalog(r, rest); return;
            case "content": serveFile(r, data, rest); return;
            case "sermons": case "ondemand": serveFile(r, data.resolve(area), rest); return;
            case "resources": resourceCatalog(r, rest); return; // store
            case "Account": eulaPage(r); return;
            case "feeds": feeds(r, rest); return; // jmedia
            case "playlists": playlists(r, rest); return; // uc1
            case "s": shortLink(r, rest); return; // short links
            // region topics
            case "sns": sns(r); return;
            case "cognito": cognito(r); return;
            // endregion topics
            default: send(r.ex, 404, "text/plain", ("Not served: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ============================================================================================
    // The PAA services (login, command and org endpoints: {"Error": bool, "Response": {...}})
    // ============================================================================================

    void service(Req r, List<String> seg) throws IOException {
        String name = seg.isEmpty() ? "" : seg.get(0).toLowerCase(Locale.ROOT);
        List<String> args = seg.isEmpty() ? seg : seg.subList(1, seg.size());
        Map<String, Object> user = findUser(r, args);
        switch (name) {
            case "ping": case "status": case "serverstatus": case "getserverstatus":
                reply(r, obj("Status", "OK", "ServerTime", String.valueOf(System.currentTimeMillis()), "Users", users().size()));
                return;
            case "login": case "signin": case "getlogintoken": case "requestlogintoken": {
                Map<String, Object> u = checkPassword(r.get("username", "u", "email", "login", "user"), r.get("password", "p"));
                if (u == null) { error(r, 2, "Invalid user name or password"); return; }
                reply(r, loginReply(r, u));
                return;
            }
            case "createaccount": case "register": case "registeruser": {
                Object made = createAccount(r);
                // region jlogin: the new account joins the organization the app's account creator sent
                String joined = r.get("OrganizationID", "orgId");
                if (made instanceof Map && orgs().stream().anyMatch(o -> joined.equalsIgnoreCase(str(o.get("orgID")))))
                    synchronized (this) { map(made).put("orgId", joined); save(); }
                // endregion jlogin
                if (made instanceof String) error(r, 3, (String) made); else reply(r, loginReply(r, map(made)));
                return;
            }
            case "logout": case "signout": case "synclogout":
                if (user != null) synchronized (this) { if (child(db, "keptSignIns").remove(str(r.obj("ClientInfo").get("LoginToken"))) != null) user.put("signIns", signIns(user) - 1); sessions().values().removeIf(user.get("id")::equals); tokens().values().removeIf(user.get("id")::equals); save(); }
                reply(r, obj("LoggedOut", user != null));
                return;
            case "getuserprofile": case "getprofile": case "getuser":
                if (needUser(r, user)) reply(r, profile(user));
                return;
            case "updateuserprofile": case "updateprofile": case "changepassword": case "updateuser":
                if (!needUser(r, user)) return;
                if (name.equals("changepassword") && !r.get("currentPassword", "oldPassword").equals(user.get("password"))) { error(r, 2, "Invalid password"); return; }
                synchronized (this) {
                    for (String k : List.of("firstName", "lastName", "email", "userName"))
                        if (!r.get(k).isEmpty()) user.put(k, r.get(k));
                    if (!r.get("newPassword", "password").isEmpty()) user.put("password", r.get("newPassword", "password"));
                    save();
                }
                reply(r, profile(user));
                return;
            case "getuseritem": case "getuseritemlist": case "getuseritems": case "updateuseritem": case "putuseritem": {
                if (!needUser(r, user)) return;
                String type = r.get("contentType", "type", "itemType");
                if (type.isEmpty() && !args.isEmpty()) type = args.get(0);
                Map<String, Object> items = child(child(db, "userItems"), str(user.get("id")));
                if (name.startsWith("update") || name.startsWith("put")) synchronized (this) { items.put(type, r.get("contentData", "data", "value")); save(); }
                List<Object> list = new ArrayList<>();
                for (Object o : userContent(user)) if (type.isEmpty() || type.equalsIgnoreCase(str(map(o).get("itemType")))) list.add(aliased(map(o)));
                reply(r, obj("contentType", type, "contentData", str(items.get(type)), "items", list, "userItems", list));
                return;
            }
            case "putusercontentitem": case "putusercontentitemex": if (needUser(r, user)) putUserContent(r, user); return;
            case "getusercontentfortype": if (needUser(r, user)) pullUserContent(r, user, args); return;
            case "getuserfile": {
                if (!needUser(r, user)) return;
                String id = itemId(r.obj("UserContentItem")).isEmpty() ? r.get("itemID", "id") : itemId(r.obj("UserContentItem"));
                Path f = state.resolve("files").resolve(safe(id) + ".zip");
                boolean mine = userContent(user).stream().anyMatch(o -> str(map(o).get("itemID")).equals(id));
                if (mine && Files.exists(f)) send(r.ex, 200, "application/zip", Files.readAllBytes(f));
                else send(r.ex, 404, "text/plain", "No such user file".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // region jbible
            case "getservicecontent": // LoginManager.requestServiceWithId: GetServiceContent?ServiceID=<content type>
            // endregion jbible
            case "getappcontentlist": case "getappcontent": case "getservicewithid": case "getservice": case "requestservicewithid": {
                String type = r.get("type", "contentType", "filter", "serviceId", "id");
                if (type.isEmpty() && !args.isEmpty() && args.get(args.size() - 1).contains("/")) type = args.get(args.size() - 1);
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> it : appContent(r.base)) if (type.isEmpty() || type.equalsIgnoreCase(str(it.get("type")))) list.add(listed(it));
                reply(r, obj("type", type, "items", list, "content", list));
                return;
            }
            case "getappcontentitem": case "getappcontentiteminfo": case "getappcontentitemdetails": {
                String id = r.get("id", "contentId");
                Map<String, Object> it = appContent(r.base).stream().filter(m -> id.equalsIgnoreCase(str(m.get("id")))).findFirst().orElse(null);
                if (it == null) { send(r.ex, 404, "text/plain", ("No app content " + id).getBytes(StandardCharsets.UTF_8)); return; }
                if (name.equals("getappcontentitem")) send(r.ex, 200, "application/octet-stream", Files.readAllBytes(Path.of(str(it.get("localPath")))));
                else reply(r, obj("item", listed(it)));
                return;
            }
            case "sendfeedback": case "submitfeedback": case "feedback": case "putfeedback": feedback(r, user); return;
            case "getfeedback":
                reply(r, obj("feedback", list(db, "feedback").stream().filter(o -> r.get("email").isEmpty()
                        || r.get("email").equalsIgnoreCase(str(map(o).get("email")))).toList()));
                return;
            case "pusheula": case "seteula": case "seteularesponse": case "eula": case "accepteula": case "puteula": case "geteula": case "checkeulaterms": eula(r, user, name); return;
            case "getdefaultorganization": reply(r, orgPublic(org("default"))); return;
            case "getdefaultorganizationassets": case "getdefaultassets": case "getorganizationassets": {
                Map<String, Object> o = org(name.startsWith("getorg") && user != null ? str(user.get("orgId")) : "default");
                reply(r, obj("assets", orgAssets(o), "timestamp", str(o.get("timestamp"))));
                return;
            }
            case "getorganizations": case "getorganizationlist": case "listorganizations": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> o : orgs()) if (!"false".equals(str(o.get("listed")))) list.add(orgPublic(o));
                reply(r, obj("organizations", list));
                return;
            }
            case "getorganization": case "getuserorganization": case "checkorganization": case "checkfororgupdates":
                reply(r, user == null ? obj("OrganizationID", "", "OrganizationTimestamp", "") : paaOrg(org(str(user.get("orgId")))));
                return;
            case "setorganization": case "setuserorganization": case "updateorganization": case "joinorganization": case "requestorgupdate": {
                if (!needUser(r, user)) return;
                String key = r.get("pinCode", "pin", "code", "orgId", "orgID", "OrganizationID", "id");
                if (key.isEmpty() && !args.isEmpty()) key = args.get(0);
                Map<String, Object> found = null;
                for (Map<String, Object> o : orgs())
                    if (key.equalsIgnoreCase(str(o.get("pin"))) || key.equalsIgnoreCase(str(o.get("orgID")))) found = o;
                if (found == null) { error(r, 20, "No organization for " + key); return; }
                synchronized (this) { user.put("orgId", found.get("orgID")); save(); }
                reply(r, paaOrg(found));
                return;
            }
            case "getaccountstatus": case "getregistereditems": case "accountstatus": {
                if (!needUser(r, user)) return;
                List<Object> items = new ArrayList<>();
                for (Object o : list(db, "receipts")) {
                    Map<String, Object> m = map(o);
                    if (str(user.get("id")).equals(m.get("userId")) && Boolean.TRUE.equals(m.get("valid"))) items.add(m);
                }
                reply(r, obj("Active", !items.isEmpty(), "items", items, "registeredItems", items));
                return;
            }
            case "registerproduct": case "validatereceipt": case "registerpurchase": case "verifypurchase": case "requestproductpurchase": {
                Map<String, Object> rec = new LinkedHashMap<>(r.p);
                rec.remove("password");
                rec.put("userId", user == null ? "" : user.get("id"));
                rec.put("valid", false);
                rec.put("received", String.valueOf(System.currentTimeMillis()));
                synchronized (this) { list(db, "receipts").add(rec); save(); }
                error(r, 402, "Receipt not valid: no payment recorded for " + r.get("sku", "productId", "code", "Receipt"));
                return;
            }
            // Account mail and deletion as the sign-in screens send them (developer "loginui")
            case "forgotpassword": case "resendverification": {
                Map<String, Object> to = users().stream().filter(u -> r.get("email").equalsIgnoreCase(str(u.get("email")))).findFirst().orElse(null);
                if (to == null) { error(r, 404, "No account for " + r.get("email")); return; }
                // no mail is sent: it is kept under the state
                synchronized (this) { list(db, "mails").add(obj("to", to.get("email"), "kind", name, "userId", to.get("id"), "sent", String.valueOf(System.currentTimeMillis()))); save(); }
                reply(r, obj("message", "An email was sent to " + to.get("email")));
                return;
            }
            case "getaccountapps": case "deleteaccount":
                if (!needUser(r, user)) return;
                if (!r.get("password").equals(user.get("password"))) { error(r, 2, "Invalid password"); return; }
                // region jlogin: the deleted id is kept, so users() does not bring a sample account back
                if (name.equals("deleteaccount")) synchronized (this) { list(db, "accounts").remove(user); list(db, "deletedAccounts").add(user.get("id")); save(); }
                // endregion jlogin
                reply(r, obj("apps", List.of(r.obj("ClientInfo").getOrDefault("AppID", "")), "Deleted", name.equals("deleteaccount")));
                return;
            case "requirelogin": case "checkaction": case "checkaccess":
                reply(r, obj("Allowed", user != null, "Action", r.get("action", "id")));
                return;
            case "gettopics": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> it : appContent(r.base)) if (str(it.get("type")).contains("messaging")) list.add(listed(it));
                reply(r, obj("items", list));
                return;
            }
            case "subscribetopic": case "unsubscribetopic": case "settopics": case "getsubscriptions": {
                String who = user != null ? str(user.get("id")) : r.get("DeviceID", "deviceId", "deviceToken", "token");
                Map<String, Object> subs = child(child(db, "subscriptions"), who);
                String topic = r.get("topic", "arn", "topicArn", "name");
                synchronized (this) {
                    if (name.equals("subscribetopic")) subs.put(topic, "sub:" + who + ":" + topic);
                    if (name.equals("unsubscribetopic")) subs.remove(topic);
                    if (name.equals("settopics")) for (String t : r.get("topics").split("[,;]")) if (!t.isBlank()) subs.put(t.trim(), "sub:" + who + ":" + t.trim());
                    save();
                }
                reply(r, obj("subscriber", who, "topics", subs, "subscriptionArn", str(subs.get(topic))));
                return;
            }
            case "registerdevice":
                synchronized (this) { child(db, "devices").put(r.get("DeviceID", "deviceId", "token"), new LinkedHashMap<>(r.p)); save(); }
                reply(r, obj("Registered", true));
                return;
            // region push endpoints: the device's token and SNS endpoint, kept under the account (the device when signed out)
            // in place of the previous endpoint that the request names
            case "updatepushendpoint": {
                String who = user != null ? str(user.get("id")) : str(r.obj("ClientInfo").get("DeviceID"));
                List<Object> kept = list(child(db, "pushEndpoints"), who);
                synchronized (this) {
                    kept.removeIf(o -> List.of(r.get("previousEndpointArn"), r.get("endpointArn")).contains(str(map(o).get("endpointArn"))));
                    kept.add(obj("token", r.get("token"), "endpointArn", r.get("endpointArn")));
                    save();
                }
                reply(r, obj("User", who, "Endpoints", kept));
                return;
            }
            // endregion push endpoints
            // region jlogin: a code redeemed on the account screen; no code is paid for here, so none is valid
            case "redeemcode": {
                Map<String, Object> rec = obj("code", r.get("Code"), "userId", user == null ? "" : user.get("id"), "valid", false,
                        "received", String.valueOf(System.currentTimeMillis()));
                synchronized (this) { list(db, "receipts").add(rec); save(); }
                error(r, 402, "Code not valid: " + r.get("Code"));
                return;
            }
            // endregion jlogin
            // region email options: the choices are data/email_options.json, each user's answers are kept
            case "getemailoptions": case "setemailoption": {
                if (!needUser(r, user)) return;
                Map<String, Object> chosen = child(child(db, "emailOptions"), str(user.get("id")));
                if (name.startsWith("set")) synchronized (this) { chosen.put(r.get("ID"), "true".equals(r.get("Enabled"))); save(); }
                List<Object> options = new ArrayList<>();
                for (Object o : (List<?>) Json.parse(Files.readString(data.resolve("email_options.json")))) {
                    Map<String, Object> option = new LinkedHashMap<>(map(o));
                    option.put("enabled", chosen.getOrDefault(str(option.get("id")), option.get("defaultSetting")));
                    options.add(option);
                }
                reply(r, obj("options", options));
                return;
            }
            // endregion email options
            // region media2: a rental the player starts (StartRental: RentalID, StartTime ms); its purchase option in a
            // resource catalogue gives the watch period (RentalWatchPeriod hours, 48 when unnamed); kept per user
            case "startrental": {
                if (!needUser(r, user)) return;
                String id = r.get("RentalID");
                Integer hours = null;
                try (java.util.stream.Stream<Path> files = Files.walk(data.resolve("resources").resolve("catalog"))) {
                    for (Path f : (Iterable<Path>) files.filter(f -> f.endsWith("catalogitems.json"))::iterator)
                        for (Object item : (List<?>) map(Json.parse(Files.readString(f))).get("values"))
                            for (Object option : (List<?>) map(item).getOrDefault("PurchaseOptions", List.of()))
                                if (id.equalsIgnoreCase(str(map(option).get("SKU"))) && "rent".equalsIgnoreCase(str(map(option).get("PurchaseType"))))
                                    hours = map(option).get("RentalWatchPeriod") instanceof Number n ? n.intValue() : 48;
                }
                if (hours == null) { error(r, 404, "No rental " + id); return; }
                long start = Long.parseLong(r.get("StartTime")), expiry = start + hours * 3_600_000L;
                synchronized (this) { child(child(db, "rentals"), str(user.get("id"))).put(id, obj("startTime", start, "expiryTime", expiry)); save(); }
                reply(r, obj("RentalID", id, "startTime", start, "expiryTime", expiry));
                return;
            }
            // endregion media2
            // region url exchange: a menu link's Value with a one-time code of the signed-in account (kept under the user, to be redeemed once)
            case "exchangeurl": {
                String value = r.get("Value");
                if (value.isEmpty()) { error(r, 400, "No URL to exchange for " + r.get("Type")); return; }
                if (user == null) { reply(r, obj("Type", r.get("Type"), "url", value)); return; }
                String code = hex(UUID.randomUUID().toString()).substring(0, 8);
                synchronized (this) { child(child(db, "urlCodes"), str(user.get("id"))).put(code, r.get("Type")); save(); }
                reply(r, obj("Type", r.get("Type"), "url", value + (value.contains("?") ? "&" : "?") + "code=" + code));
                return;
            }
            // endregion url exchange
            // region subscriptions: those on offer are data/subscriptions.json (subscriptionId, showOnBuyPage, includedItems)
            case "getavailablesubscriptions":
                reply(r, obj("Subscriptions", Json.parse(Files.readString(data.resolve("subscriptions.json")))));
                return;
            // endregion subscriptions
            default: error(r, 404, "Unknown service " + (seg.isEmpty() ? "" : seg.get(0)));
        }
    }

    boolean needUser(Req r, Map<String, Object> user) throws IOException {
        if (user == null) error(r, 5, "User not logged in");
        return user != null;
    }

    void reply(Req r, Map<String, Object> response) throws IOException {
        sendJson(r.ex, 200, obj("Error", false, "Response", response));
    }

    void error(Req r, int code, String message) throws IOException {
        sendJson(r.ex, 200, obj("Error", true, "Response", obj("ErrorCode", code, "Error", message)));
    }

    // ============================================================================================
    // Users and sessions
    // ============================================================================================

    /** Held under the lock, so a sample account deleted meanwhile is not copied back. */
    synchronized List<Map<String, Object>> users() {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object o : list(db, "accounts")) all.add(map(o));
        Path f = data.resolve("users.json");
        if (Files.exists(f)) try {
            for (Object o : (List<?>) Json.parse(Files.readString(f))) {
                Map<String, Object> u = map(o);
                // region jlogin: a deleted sample account stays deleted
                if (list(db, "deletedAccounts").contains(u.get("id"))) continue;
                // endregion jlogin
                if (all.stream().noneMatch(a -> a.get("id").equals(u.get("id")))) {
                    Map<String, Object> copy = new LinkedHashMap<>(u);
                    synchronized (this) { list(db, "accounts").add(copy); }
                    all.add(copy);
                }
            }
        } catch (IOException e) { throw new RuntimeException(e); }
        return all;
    }

    Map<String, Object> sessions() { return child(db, "sessions"); }
    Map<String, Object> tokens() { return child(db, "tokens"); }

    /** The user named by a login token, access token or user id found anywhere in the request. */
    Map<String, Object> findUser(Req r, List<String> args) {
        List<String> cand = new ArrayList<>(r.p.values());
        cand.addAll(args);
        for (String k : List.of("ClientInfo", "clientInfo")) if (r.get(k).startsWith("{")) for (Object v : r.obj(k).values()) cand.add(str(v));
        List<Map<String, Object>> users = users();
        for (String c : cand) {
            if (c == null || c.isEmpty()) continue;
            String id = str(sessions().get(c));
            if (id.isEmpty()) id = str(tokens().get(c));
            if (id.isEmpty()) id = c;
            for (Map<String, Object> u : users) if (id.equals(u.get("id"))) return u;
        }
        return null;
    }

    Map<String, Object> checkPassword(String login, String password) {
        for (Map<String, Object> u : users())
            if ((login.equalsIgnoreCase(str(u.get("email"))) || login.equalsIgnoreCase(str(u.get("userName")))) && password.equals(u.get("password"))) return u;
        return null;
    }

    /** A new account from form fields; returns the user, or a message saying why not. */
    synchronized Object createAccount(Req r) {
        String email = r.get("email", "Email", "username"), password = r.get("password", "Password");
        if (!email.contains("@") || password.isEmpty()) return "An e-mail address and a password are needed";
        for (Map<String, Object> u : users()) if (email.equalsIgnoreCase(str(u.get("email")))) return "An account exists for " + email;
        Map<String, Object> u = obj("id", "u-" + UUID.randomUUID().toString().substring(0, 8), "email", email,
                "userName", r.get("userName", "UserName").isEmpty() ? email : r.get("userName", "UserName"), "password", password,
                "firstName", r.get("firstName", "given_name"), "lastName", r.get("lastName", "family_name"), "orgId", "default",
                "verified", true, "signIns", 0, "signInLimit", 3); // no verification mail is sent here, so the account counts as verified
        list(db, "accounts").add(u);
        save();
        return u;
    }

    synchronized String newSession(Map<String, Object> u) {
        String lt = hex(UUID.randomUUID().toString()).substring(0, 32);
        sessions().put(lt, u.get("id"));
        save();
        return lt;
    }

    Map<String, Object> loginReply(Req r, Map<String, Object> u) {
        Map<String, Object> p = profile(u);
        p.put("lt", newSession(u));
        p.put("token", p.get("lt"));
        return p;
    }

    static Map<String, Object> profile(Map<String, Object> u) {
        return obj("sub", u.get("id"), "fs_lcid", u.get("id"), "userId", u.get("id"), "user_name", u.get("userName"), "userName", u.get("userName"),
                "email", u.get("email"), "given_name", u.get("firstName"), "family_name", u.get("lastName"),
                "firstName", u.get("firstName"), "lastName", u.get("lastName"), "orgId", str(u.get("orgId")));
    }

    // ============================================================================================
    // User content (sync): items by type and timestamp, files kept as pushed (zip)
    // ============================================================================================

    List<Object> userContent(Map<String, Object> user) {
        Map<String, Object> all = child(db, "content");
        synchronized (this) { return list(all, str(user.get("id"))); }
    }

    static String itemId(Map<String, Object> m) {
        for (String k : List.of("itemID", "itemId", "id")) if (!str(m.get(k)).isEmpty()) return str(m.get(k));
        return "";
    }

    static Object pick(Map<String, Object> m, String... keys) {
        for (String k : keys) if (m.containsKey(k) && m.get(k) != null) return m.get(k);
        return null;
    }

    synchronized long nextStamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        for (Object list : child(db, "content").values())
            for (Object o : (List<?>) list) lastStamp = Math.max(lastStamp, Long.parseLong("0" + str(map(o).get("timestamp"))) + 1);
        return lastStamp;
    }

    void putUserContent(Req r, Map<String, Object> user) throws IOException {
        Map<String, Object> in = r.obj("UserContentItem");
        String device = "";
        Map<String, Object> client = r.obj("ClientInfo");
        for (String k : List.of("DeviceID", "deviceId", "deviceID", "DeviceId")) if (!str(client.get(k)).isEmpty()) device = str(client.get(k));
        String type = str(pick(in, "itemType", "type")), name = str(pick(in, "name"));
        Map<String, Object> item;
        synchronized (this) {
            List<Object> items = userContent(user);
            String id = itemId(in);
            item = null;
            for (Object o : items) {
                Map<String, Object> m = map(o);
                if ((!id.isEmpty() && id.equals(m.get("itemID"))) || (type.equals(m.get("itemType")) && !name.isEmpty() && name.equals(m.get("name")))) item = m;
            }
            String now = String.valueOf(System.currentTimeMillis());
            if (item == null) {
                item = obj("itemID", UUID.randomUUID().toString(), "registeredDate", now, "registeringDeviceID", device);
                items.add(item);
            }
            item.put("itemType", type);
            item.put("name", name);
            item.put("data", str(pick(in, "data", "value")));
            item.put("isDeleted", Boolean.TRUE.equals(pick(in, "isDeleted", "deleted")) || "true".equals(str(pick(in, "isDeleted", "deleted"))));
            Object tags = pick(in, "tags");
            item.put("tags", tags instanceof List ? tags : new ArrayList<>());
            byte[] file = r.files.isEmpty() ? null : r.files.values().iterator().next();
            if (file != null) Files.write(state.resolve("files").resolve(safe(str(item.get("itemID"))) + ".zip"), file);
            boolean hasFile = Files.exists(state.resolve("files").resolve(safe(str(item.get("itemID"))) + ".zip"));
            item.put("isFile", hasFile && !Boolean.TRUE.equals(item.get("isDeleted")));
            item.put("url", "");
            item.put("timestamp", String.valueOf(nextStamp()));
            item.put("lastSyncFromDeviceID", device);
            item.put("lastSyncFromDate", now);
            save();
        }
        reply(r, obj("userItem", aliased(item)));
    }

    void pullUserContent(Req r, Map<String, Object> user, List<String> args) throws IOException {
        String type = r.get("type", "itemType", "contentType"), since = r.get("timestamp", "since", "lastTimestamp");
        List<String> rest = args.isEmpty() ? args : args.subList(1, args.size());   // after the user id
        if (type.isEmpty() && rest.size() >= 2) { type = rest.get(0); since = rest.get(1); }
        else if (type.isEmpty() && rest.size() == 1) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*?)(\\d*)").matcher(rest.get(0));
            m.matches();
            type = m.group(1);
            since = m.group(2);
        }
        long after = since.matches("\\d+") ? Long.parseLong(since) : 0;
        int max = r.get("max", "pageSize").matches("\\d+") ? Integer.parseInt(r.get("max", "pageSize")) : 100;
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (this) {
            for (Object o : userContent(user)) {
                Map<String, Object> m = map(o);
                if (type.equalsIgnoreCase(str(m.get("itemType"))) && Long.parseLong("0" + str(m.get("timestamp"))) > after) found.add(m);
            }
        }
        found.sort(Comparator.comparingLong(m -> Long.parseLong("0" + str(m.get("timestamp")))));
        boolean more = found.size() > max;
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> m : found.subList(0, Math.min(max, found.size()))) page.add(aliased(m));
        String stamp = page.isEmpty() ? since : str(map(page.get(page.size() - 1)).get("timestamp"));
        reply(r, obj("userItems", page, "moreData", more, "serverTimestamp", stamp, "type", type));
    }

    /** The item with the key names both of the app's readers use (itemID/id, itemType/type, data/value, isFile/hasFile...). */
    static Map<String, Object> aliased(Map<String, Object> m) {
        Map<String, Object> a = new LinkedHashMap<>(m);
        a.put("id", m.get("itemID"));
        a.put("type", m.get("itemType"));
        a.put("value", m.get("data"));
        a.put("hasFile", m.get("isFile"));
        a.put("deleted", m.get("isDeleted"));
        a.put("requiresSync", false);
        return a;
    }

    // ============================================================================================
    // Feedback and EULA answers
    // ============================================================================================

    void feedback(Req r, Map<String, Object> user) throws IOException {
        Map<String, Object> fb = r.obj("Feedback");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", UUID.randomUUID().toString());
        rec.put("received", String.valueOf(System.currentTimeMillis()));
        rec.put("email", str(fb.getOrDefault("email", r.get("email"))));
        rec.put("notes", str(fb.getOrDefault("notes", r.get("notes", "feedback", "message"))));
        rec.put("userId", user == null ? "" : user.get("id"));
        Map<String, Object> fields = new LinkedHashMap<>(r.p);
        fields.keySet().removeIf(k -> k.equalsIgnoreCase("password") || k.equals("bearer"));
        rec.put("fields", fields);
        if (!r.files.isEmpty()) {
            byte[] file = r.files.values().iterator().next();
            Files.write(state.resolve("feedback").resolve(rec.get("id") + ".zip"), file);
            rec.put("attachment", "state/feedback/" + rec.get("id") + ".zip");
            rec.put("attachmentSize", file.length);
        }
        synchronized (this) { list(db, "feedback").add(rec); save(); }
        reply(r, obj("FeedbackID", rec.get("id"), "Received", true));
    }

    void eula(Req r, Map<String, Object> user, String name) throws IOException {
        String who = user != null ? str(user.get("id")) : r.get("DeviceID", "deviceId", "userid");
        Map<String, Object> answers = child(db, "eula");
        Map<String, Object> current = eulaText();
        if (!name.startsWith("get") && !name.startsWith("check")) {
            Map<String, Object> in = r.obj("EulaInfo");
            Map<String, Object> rec = new LinkedHashMap<>(in);
            r.p.forEach((k, v) -> { if (!k.equals("bearer") && !k.equals("u") && !k.equalsIgnoreCase("ClientInfo") && !k.equalsIgnoreCase("EulaInfo")) rec.putIfAbsent(k, v); });
            rec.put("received", String.valueOf(System.currentTimeMillis()));
            synchronized (this) { answers.put(who, rec); save(); }
        }
        Map<String, Object> rec = map(answers.getOrDefault(who, new LinkedHashMap<>()));
        String accepted = str(pick(rec, "accepted", "Accepted"));
        String id = str(pick(rec, "eulaId", "eulaid", "EulaId", "EulaID"));
        boolean currentAccepted = "true".equals(accepted) && id.equals(current.get("id"));
        reply(r, obj("User", who, "Answer", rec, "EulaId", current.get("id"), "Accepted", currentAccepted,
                "Status", currentAccepted ? "accepted" : "required"));
    }

    Map<String, Object> eulaText() throws IOException {
        Path f = data.resolve("eula.txt");
        String text = Files.exists(f) ? Files.readString(f) : "Terms of use of the local stand-in.";
        String id = hex(text).substring(0, 12);
        return obj("id", id, "terms", text.lines().findFirst().orElse(""), "text", text);
    }

    /** The web page the app opens for its EULA: Accept and Decline links lead to redirectUrl with the answer. */
    void eulaPage(Req r) throws IOException {
        Map<String, Object> e = eulaText();
        String back = r.get("redirectUrl").isEmpty() ? "eula://results" : r.get("redirectUrl");
        String q = "eulaid=" + enc(str(e.get("id"))) + "&terms=" + enc(str(e.get("terms")));
        String html = "<html><body><h1>Terms</h1><pre>" + esc(str(e.get("text"))) + "</pre>"
                + "<a id='accept' href='" + esc(back + "?status=accepted&accepted=true&" + q) + "'>Accept</a> "
                + "<a id='decline' href='" + esc(back + "?status=cancelled&accepted=false&" + q) + "'>Decline</a></body></html>";
        send(r.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ============================================================================================
    // Organisations (data/orgs/<id>.json, menu in data/orgs/<id>.menu.json)
    // ============================================================================================

    List<Map<String, Object>> orgs() throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        Path dir = data.resolve("orgs");
        if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
            for (Path f : s.sorted().toList()) {
                String n = f.getFileName().toString();
                if (!n.endsWith(".json") || n.endsWith(".menu.json")) continue;
                Map<String, Object> o = map(Json.parse(Files.readString(f)));
                o.putIfAbsent("orgID", n.substring(0, n.length() - 5));
                Path menu = dir.resolve(o.get("orgID") + ".menu.json");
                if (Files.exists(menu)) o.put("menu", Files.readString(menu));
                // region feeds: a menu names the feed hosts as {{BASE}}, this server
                if (o.get("menu") != null) o.put("menu", str(o.get("menu")).replace("{{BASE}}", "http://127.0.0.1:" + http.getAddress().getPort()));
                // endregion feeds
                o.putIfAbsent("timestamp", String.valueOf(Math.max(Files.getLastModifiedTime(f).toMillis(),
                        Files.exists(menu) ? Files.getLastModifiedTime(menu).toMillis() : 0)));
                list.add(o);
            }
        }
        return list;
    }

    Map<String, Object> org(String id) throws IOException {
        for (Map<String, Object> o : orgs()) if (str(o.get("orgID")).equalsIgnoreCase(id)) return o;
        return obj("orgID", id.isEmpty() ? "default" : id, "name", "", "timestamp", "");
    }

    static List<Object> orgAssets(Map<String, Object> o) {
        List<Object> assets = new ArrayList<>();
        if (o.get("menu") != null) assets.add(obj("type", "dynamicMenu", "asset", o.get("menu")));
        if (o.get("menuImage") != null) assets.add(obj("type", "menuImage", "asset", o.get("menuImage")));
        if (o.get("playlists") != null) assets.add(obj("type", "playlists", "asset", o.get("playlists") instanceof String ? o.get("playlists") : Json.write(o.get("playlists"))));
        return assets;
    }

    static Map<String, Object> orgPublic(Map<String, Object> o) {
        return obj("orgID", o.get("orgID"), "id", o.get("orgID"), "name", str(o.get("name")), "description", str(o.get("description")),
                "smallImageUrl", str(o.get("smallImageUrl")), "timestamp", str(o.get("timestamp")));
    }

    static Map<String, Object> paaOrg(Map<String, Object> o) {
        return obj("OrganizationID", o.get("orgID"), "OrganizationTimestamp", str(o.get("timestamp")), "OrganizationName", str(o.get("name")),
                "OrganizationDescription", str(o.get("description")), "OrganizationSmallImageUrl", str(o.get("smallImageUrl")),
                "OrganizationDefaultBook", str(o.get("defaultBook")), "privacyUrl", str(o.get("privacyUrl")),
                "OrganizationAssets", Json.write(orgAssets(o)));
    }

    // ============================================================================================
    // App content: zips under data/bibles (+ <name>.json beside each), items under data/appcontent
    // ============================================================================================

    List<Map<String, Object>> appContent(String base) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String area : List.of("bibles", "appcontent")) {
            Path dir = data.resolve(area);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.list(dir)) { files = s.sorted().toList(); }
            for (Path f : files) {
                String n = f.getFileName().toString();
                if (n.endsWith(".json") || Files.isDirectory(f)) continue;
                String stem = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
                Map<String, Object> it = new LinkedHashMap<>();
                it.put("id", stem);
                it.put("type", area.equals("bibles") ? "application/fs.bible" : "application/octet-stream");
                it.put("name", stem);
                it.put("version", "1");
                it.put("categories", stem);
                it.put("language", "en");
                long expanded = Files.size(f);
                if (n.endsWith(".zip")) try (ZipFile z = new ZipFile(f.toFile())) {
                    expanded = 0;
                    for (ZipEntry e : Collections.list(z.entries())) expanded += Math.max(0, e.getSize());
                }
                it.put("size_bytes", Files.size(f));
                it.put("expanded_size_bytes", expanded);
                it.put("size_description", String.format(Locale.ROOT, "%.1f MB", Files.size(f) / 1048576.0));
                for (String side : List.of(stem + ".json", n + ".json", stem + ".meta.json")) {
                    Path meta = dir.resolve(side);
                    if (Files.exists(meta)) it.putAll(map(Json.parse(Files.readString(meta))));
                }
                // region jbible: the item's own file name (<dir>.<id>.<version>.zip, README) wins over the stored name
                it.putIfAbsent("filename", n);
                // endregion jbible
                it.put("url", base + "/content/" + area + "/" + enc(n).replace("+", "%20"));
                it.put("localPath", f.toString());
                items.add(it);
            }
        }
        return items;
    }

    /** The item as the app reads it: without the server's own path of its file. */
    static Map<String, Object> listed(Map<String, Object> it) {
        Map<String, Object> m = new LinkedHashMap<>(it);
        m.remove("localPath");
        return m;
    }

    // ============================================================================================
    // Media: audio links and files (data/audio/<translation>/<file>, or the entry of a Bible zip)
    // ============================================================================================

    void media(Req r, List<String> seg) throws IOException {
        String joined = String.join("/", seg);
        if (joined.equalsIgnoreCase("api/BibleAudio/GetBibleAudioLink")) {
            String tr = r.get("Translation"), file = r.get("AudioFile");
            byte[] audio = audio(tr, file);
            if (audio == null) { send(r.ex, 404, "text/plain", ("No audio " + tr + "/" + file).getBytes(StandardCharsets.UTF_8)); return; }
            String stem = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file, tm = "";
            for (String ext : List.of(".tm", ".xml", ".json", ".txt")) if (audio(tr, stem + ext) != null) { tm = stem + ext; break; }
            String at = r.base + "/media/audio/" + enc(tr) + "/";
            sendJson(r.ex, 200, obj("url", at + enc(file), "tm_url", tm.isEmpty() ? "" : at + enc(tm), "size", audio.length));
        } else if (seg.size() == 3 && seg.get(0).equals("audio")) {
            byte[] audio = audio(seg.get(1), seg.get(2));
            if (audio == null) send(r.ex, 404, "text/plain", new byte[0]);
            else send(r.ex, 200, seg.get(2).endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", audio);
        } else send(r.ex, 404, "text/plain", ("Not served: " + joined).getBytes(StandardCharsets.UTF_8));
    }

    byte[] audio(String translation, String file) throws IOException {
        if (file.isEmpty() || file.contains("/") || file.contains("..") || translation.contains("..")) return null;
        Path f = data.resolve("audio").resolve(translation).resolve(file);
        if (!Files.isRegularFile(f)) f = f.resolveSibling("tm").resolve(file); // timing marks are kept in tm/
        if (Files.isRegularFile(f)) return Files.readAllBytes(f);
        for (Map<String, Object> it : appContent("")) {
            String p = str(it.get("localPath"));
            if (!p.endsWith(".zip") || !(translation.equalsIgnoreCase(str(it.get("id"))) || translation.equalsIgnoreCase(str(it.get("categories"))))) continue;
            try (ZipFile z = new ZipFile(p)) {
                for (ZipEntry e : Collections.list(z.entries()))
                    if (e.getName().equals(file) || e.getName().endsWith("/" + file)) try (InputStream in = z.getInputStream(e)) { return in.readAllBytes(); }
            }
        }
        return null;
    }

    // ============================================================================================
    // App catalogue (data/appcatalog/<catalogId>.json) and plain file areas
    // ============================================================================================

    void appCatalog(Req r, List<String> seg) throws IOException {
        List<String> s = new ArrayList<>(seg);
        if (s.size() >= 2 && s.get(0).equals("api")) s = s.subList(2, s.size());
        boolean build = !s.isEmpty() && s.get(0).equals("build");
        String id = s.isEmpty() ? "" : s.get(s.size() - 1);
        Path f = data.resolve("appcatalog").resolve(safe(id) + ".json");
        if (id.isEmpty() || !Files.exists(f)) { send(r.ex, 404, "text/plain", ("No catalog " + id).getBytes(StandardCharsets.UTF_8)); return; }
        Map<String, Object> cat = map(Json.parse(Files.readString(f)));
        if (build) sendJson(r.ex, 200, obj("version", cat.getOrDefault("version", 1), "build", cat.getOrDefault("build", 1)));
        else send(r.ex, 200, "application/json", Files.readAllBytes(f));
    }

    /** A file under root, a JSON or XML one with {{BASE}} (the host its links name) filled in as this server; a folder
     *  gives its index.json, or else a JSON list of what it holds. */
    void serveFile(Req r, Path root, List<String> seg) throws IOException {
        Path f = root.resolve(String.join("/", seg)).normalize();
        if (!f.startsWith(root) || f.startsWith(state)) { send(r.ex, 403, "text/plain", new byte[0]); return; }
        if (Files.isDirectory(f) && Files.exists(f.resolve("index.json"))) f = f.resolve("index.json");
        if (Files.isDirectory(f)) {
            List<Object> list = new ArrayList<>();
            try (Stream<Path> s = Files.list(f)) {
                for (Path c : s.sorted().toList()) {
                    String rel = root.relativize(c).toString().replace('\\', '/');
                    list.add(obj("name", c.getFileName().toString(), "folder", Files.isDirectory(c), "size", Files.isDirectory(c) ? 0 : Files.size(c),
                            "url", r.base + r.path.replaceAll("/$", "") + "/" + enc(c.getFileName().toString()).replace("+", "%20"), "path", rel));
                }
            }
            sendJson(r.ex, 200, obj("items", list));
        } else if (Files.isRegularFile(f)) {
            String n = f.getFileName().toString();
            String type = n.endsWith(".json") ? "application/json" : n.endsWith(".xml") || n.endsWith(".rss") ? "application/xml"
                    : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
                    : n.endsWith(".html") ? "text/html" : "application/octet-stream";
            send(r.ex, 200, type, type.equals("application/json") || type.equals("application/xml")
                    ? Files.readString(f).replace("{{BASE}}", r.base).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f));
        } else send(r.ex, 404, "text/plain", ("Not found: " + r.path).getBytes(StandardCharsets.UTF_8));
    }

    // region store
    // The resource store's media catalog (resourcelib.MediaCatalogResourceProvider at "resourceCatalogUrl"):
    // lastcatalogupdatetime/<api id> answers the catalog's timestamp; categories|catalogitems/<api id>?max=&offset=
    // answer that page of the file's values with its range. The files are resources/catalog/<api id>/*.json with
    // {{BASE}} filled in; an unknown api id is not found. Other paths are files under resources/.
    void resourceCatalog(Req r, List<String> seg) throws IOException {
        Path dir = data.resolve("resources");
        if (seg.size() != 2 || !List.of("lastcatalogupdatetime", "categories", "catalogitems").contains(seg.get(0))) { serveFile(r, dir, seg); return; }
        Path catalog = dir.resolve("catalog").resolve(seg.get(1)).normalize();
        if (!catalog.startsWith(dir.resolve("catalog")) || !Files.isDirectory(catalog)) { send(r.ex, 404, "text/plain", ("No catalog: " + seg.get(1)).getBytes(StandardCharsets.UTF_8)); return; }
        String name = seg.get(0).equals("categories") ? "categories.json" : "catalogitems.json";
        Map<String, Object> file = map(Json.parse(Files.readString(catalog.resolve(name)).replace("{{BASE}}", r.base)));
        if (seg.get(0).equals("lastcatalogupdatetime")) { sendJson(r.ex, 200, obj("timestamp", map(file.get("catalog")).get("timestamp"))); return; }
        List<?> values = (List<?>) file.get("values");
        int offset = Math.min(values.size(), r.get("offset").isEmpty() ? 0 : Integer.parseInt(r.get("offset")));
        int max = r.get("max").isEmpty() ? values.size() : Integer.parseInt(r.get("max"));
        List<Object> page = new ArrayList<>(values.subList(offset, Math.min(values.size(), offset + max)));
        Map<String, Object> reply = new LinkedHashMap<>(file);
        reply.put("values", page);
        reply.put("range", obj("offset", offset, "returned_count", page.size(), "total_count", values.size()));
        sendJson(r.ex, 200, reply);
    }
    // endregion store

    // region topics
    // AWS SNS query API as the AWS SDK sends it (form Action=..., XML replies) at the app's "sns_endpoint":
    // CreatePlatformEndpoint keeps the device token under the platform application (the same token gets the
    // same endpoint), Subscribe keeps an endpoint's subscription to a topic, Unsubscribe removes it; all in
    // db "sns". The Cognito identity service at "sns_identity_endpoint" (JSON, X-Amz-Target) gives an identity
    // (GetId) and session credentials for it (GetCredentialsForIdentity).
    void sns(Req r) throws IOException {
        String action = r.get("Action"), id = UUID.randomUUID().toString();
        Map<String, Object> endpoints = child(child(db, "sns"), "endpoints"), subs = child(child(db, "sns"), "subscriptions");
        String value, field;
        synchronized (this) {
            // Only CreatePlatformEndpoint, Subscribe and Unsubscribe are served; any other action,
            // such as DeleteEndpoint or SetEndpointAttributes, gets InvalidAction here, while SNS
            // serves them.
            switch (action) {
                case "CreatePlatformEndpoint": {
                    String app = r.get("PlatformApplicationArn"), token = r.get("Token");
                    if (app.isEmpty() || token.isEmpty()) { snsError(r, "InvalidParameter", "PlatformApplicationArn and Token are required"); return; }
                    value = endpoints.entrySet().stream().filter(e -> map(e.getValue()).get("application").equals(app) && map(e.getValue()).get("token").equals(token))
                            .map(Map.Entry::getKey).findFirst().orElse(app.replace(":app/", ":endpoint/") + "/" + id);
                    endpoints.put(value, obj("application", app, "token", token));
                    field = "EndpointArn";
                    break;
                }
                case "Subscribe": {
                    String topic = r.get("TopicArn"), endpoint = r.get("Endpoint");
                    // Any non-empty TopicArn is accepted and Protocol is only stored, unlike SNS,
                    // which answers NotFound for a topic that does not exist; only the endpoint
                    // must be one that CreatePlatformEndpoint made here.
                    if (topic.isEmpty() || !endpoints.containsKey(endpoint)) { snsError(r, "NotFound", "No endpoint " + endpoint); return; }
                    value = topic + ":" + id;
                    subs.put(value, obj("topic", topic, "protocol", r.get("Protocol"), "endpoint", endpoint));
                    field = "SubscriptionArn";
                    break;
                }
                case "Unsubscribe":
                    if (subs.remove(r.get("SubscriptionArn")) == null) { snsError(r, "NotFound", "No subscription " + r.get("SubscriptionArn")); return; }
                    value = field = null;
                    break;
                default: snsError(r, "InvalidAction", "Not served: " + action); return;
            }
            save();
        }
        String result = field == null ? "" : "<" + action + "Result><" + field + ">" + value + "</" + field + "></" + action + "Result>";
        send(r.ex, 200, "text/xml", ("<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">" + result
                + "<ResponseMetadata><RequestId>" + id + "</RequestId></ResponseMetadata></" + action + "Response>").getBytes(StandardCharsets.UTF_8));
    }

    static void snsError(Req r, String code, String message) throws IOException {
        send(r.ex, code.equals("NotFound") ? 404 : 400, "text/xml", ("<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>").getBytes(StandardCharsets.UTF_8));
    }

    void cognito(Req r) throws IOException {
        String target = Objects.toString(r.ex.getRequestHeaders().getFirst("X-Amz-Target"), "");
        Map<String, Object> identities = child(child(db, "sns"), "identities");
        // Only GetId and GetCredentialsForIdentity are served, matched by the end of X-Amz-Target;
        // any other Cognito operation, such as GetOpenIdToken, gets a 400
        // ResourceNotFoundException here.
        if (target.endsWith(".GetId")) {
            // Each GetId makes a new identity in the us-east-1 region whatever IdentityPoolId
            // names, without checking the pool or reading Logins; Cognito gives an identity in its
            // pool's region, rejects an unknown pool and returns the same identity again for the
            // same login.
            String identity = "us-east-1:" + UUID.randomUUID();
            synchronized (this) { identities.put(identity, r.get("IdentityPoolId")); save(); }
            send(r.ex, 200, "application/x-amz-json-1.1", Json.write(obj("IdentityId", identity)).getBytes(StandardCharsets.UTF_8));
        } else if (target.endsWith(".GetCredentialsForIdentity") && identities.containsKey(r.get("IdentityId"))) {
            String identity = r.get("IdentityId"), key = Integer.toHexString(identity.hashCode()).toUpperCase(Locale.ROOT);
            // The keys are strings made from the identity's hash code, not temporary credentials
            // issued by AWS.
            send(r.ex, 200, "application/x-amz-json-1.1", Json.write(obj("IdentityId", identity, "Credentials", obj("AccessKeyId", "LOCAL" + key,
                    "SecretKey", "secret-" + key, "SessionToken", "session-" + identity, "Expiration", System.currentTimeMillis() / 1000 + 3600))).getBytes(StandardCharsets.UTF_8));
        } else send(r.ex, 400, "application/x-amz-json-1.1", Json.write(obj("__type", "ResourceNotFoundException", "message", "Not served: " + target + " " + r.get("IdentityId"))).getBytes(StandardCharsets.UTF_8));
    }
    // endregion topics

    // region jmedia
    // Feed hosts (the app's "feedsUrl"): sample feeds by path with {{BASE}} filled in; daily readings for
    // the requested days (api/readings/<start>/<end>.json: the sample days laid on the range from <start>);
    // programme schedules (api/tv-schedule/<channel>.json: the channel's programmes in tv-schedule/, moved to today).
    void feeds(Req r, List<String> seg) throws IOException {
        Path dir = data.resolve("feeds");
        String path = String.join("/", seg);
        java.time.LocalDate today = java.time.LocalDate.now();
        if (path.matches("api/readings/\\d{4}-\\d\\d-\\d\\d/\\d{4}-\\d\\d-\\d\\d\\.json")) {
            java.time.LocalDate day = java.time.LocalDate.parse(seg.get(2)), end = java.time.LocalDate.parse(seg.get(3).replace(".json", ""));
            List<Object> days = new ArrayList<>();
            for (Object o : (List<?>) Json.parse(Files.readString(dir.resolve("daily_readings.json")))) {
                if (day.isAfter(end)) break;
                Map<String, Object> d = new LinkedHashMap<>(map(o));
                d.put("date", day.getMonthValue() + "/" + day.getDayOfMonth() + "/" + day.getYear());
                days.add(d);
                day = day.plusDays(1);
            }
            send(r.ex, 200, "application/json", Json.write(days).getBytes(StandardCharsets.UTF_8));
        } else if (seg.size() == 3 && path.startsWith("api/tv-schedule/") && path.endsWith(".json")) {
            Path channel = dir.resolve("tv-schedule").resolve(safe(seg.get(2)));
            if (!Files.isRegularFile(channel)) { send(r.ex, 404, "text/plain", ("No schedule " + seg.get(2)).getBytes(StandardCharsets.UTF_8)); return; }
            List<Object> shows = new ArrayList<>();
            for (Object o : (List<?>) Json.parse(Files.readString(channel))) {
                Map<String, Object> s = new LinkedHashMap<>(map(o));
                java.time.LocalDate first = java.time.LocalDate.parse(str(s.get("start_date")).substring(0, 10));
                for (String k : List.of("start_date", "end_date")) {
                    String v = str(s.get(k));
                    s.put(k, today.plusDays(java.time.LocalDate.parse(v.substring(0, 10)).toEpochDay() - first.toEpochDay()) + v.substring(10));
                }
                shows.add(s);
            }
            send(r.ex, 200, "application/json", Json.write(shows).getBytes(StandardCharsets.UTF_8));
        } else serveFile(r, dir, seg);
    }
    // endregion jmedia

    // region uc1
    // Remote playlists (the app's remote_playlists_url): remote_playlists.json lists the .pl2 files under
    // data/playlists (title, description and section count read from each file, "file" its URL here);
    // any other path serves the file itself.
    void playlists(Req r, List<String> seg) throws IOException {
        Path dir = data.resolve("playlists");
        if (!String.join("/", seg).equals("remote_playlists.json")) { serveFile(r, dir, seg); return; }
        List<Object> list = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".pl2")).sorted().toList()) {
                String xml = Files.readString(f);
                java.util.function.Function<String, String> tag = t -> {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + t + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + t + ">", java.util.regex.Pattern.DOTALL).matcher(xml);
                    return m.find() ? m.group(1) : "";
                };
                list.add(obj("sections", xml.split("<section>", -1).length - 1, "title", tag.apply("name"), "description", tag.apply("playlistDescription"),
                        "file", r.base + "/playlists/" + enc(f.getFileName().toString()).replace("+", "%20")));
            }
        }
        sendJson(r.ex, 200, obj("banners", new ArrayList<>(), "playlists", list));
    }
    // endregion uc1

    // region short links
    // Short links (the app's short_domain host): s/<code> answers with a redirect to the app link that
    // links.json gives for the code.
    void shortLink(Req r, List<String> seg) throws IOException {
        Map<String, Object> links = map(Json.parse(Files.readString(data.resolve("links.json"))));
        String target = seg.size() == 1 ? str(links.get(seg.get(0))) : "";
        if (target.isEmpty()) send(r.ex, 404, "text/plain", ("No short link " + String.join("/", seg)).getBytes(StandardCharsets.UTF_8));
        else redirect(r, target);
    }
    // endregion short links

    // ============================================================================================
    // Identity (OpenID discovery, authorize, token, device code, userinfo, end session, account pages)
    // ============================================================================================

    void identity(Req r, List<String> seg) throws IOException {
        String base = r.base + "/identity";
        String what = String.join("/", seg).toLowerCase(Locale.ROOT);
        switch (what) {
            case ".well-known/openid-configuration":
                // registration_endpoint names the HTML account form below, not an OpenID dynamic
                // client registration endpoint, which takes JSON client metadata.
                sendJson(r.ex, 200, obj("issuer", base, "authorization_endpoint", base + "/connect/authorize", "token_endpoint", base + "/connect/token",
                        "userinfo_endpoint", base + "/connect/userinfo", "end_session_endpoint", base + "/connect/endsession",
                        "device_authorization_endpoint", base + "/connect/deviceauthorization", "registration_endpoint", base + "/Account/Create",
                        "jwks_uri", base + "/.well-known/jwks", "response_types_supported", List.of("code"), "subject_types_supported", List.of("public"),
                        "id_token_signing_alg_values_supported", List.of("none", "RS256"), "scopes_supported", List.of("openid", "profile", "email", "offline_access"),
                        "grant_types_supported", List.of("authorization_code", "refresh_token", "password", "urn:ietf:params:oauth:grant-type:device_code")));
                return;
            // The key set is empty, unlike an OpenID provider's, which lists the public keys that
            // check its signed ID tokens; no token made here is signed.
            case ".well-known/jwks": sendJson(r.ex, 200, obj("keys", new ArrayList<>())); return;
            case "connect/authorize": {
                // Sign-in is read from username and password sent with the authorize request
                // itself, with no session or consent step, and redirect_uri is not compared with
                // any URI registered for the client, unlike an OAuth server, which redirects only
                // to those.
                Map<String, Object> u = checkPassword(r.get("username", "login_hint"), r.get("password"));
                if (u == null) { signInPage(r, "connect/authorize", "Sign in"); return; }
                String code = hex(UUID.randomUUID().toString()).substring(0, 24);
                synchronized (codes) { codes.put(code, obj("user", u.get("id"), "nonce", r.get("nonce"), "client", r.get("client_id"),
                        "challenge", r.get("code_challenge"), "scope", r.get("scope"))); }
                String to = r.get("redirect_uri");
                redirect(r, to + (to.contains("?") ? "&" : "?") + "code=" + code + "&state=" + enc(r.get("state")));
                return;
            }
            case "connect/deviceauthorization": {
                String device = hex(UUID.randomUUID().toString()).substring(0, 32), user = String.valueOf(100000 + new Random().nextInt(900000));
                synchronized (codes) { codes.put(device, obj("userCode", user, "client", r.get("client_id"), "scope", r.get("scope"))); }
                // expires_in and interval are only stated: the device code stays redeemable until
                // used and fast polling never gets slow_down, whereas in the device grant an
                // expired code gives expired_token; here that error comes only for a code not
                // known.
                sendJson(r.ex, 200, obj("device_code", device, "user_code", user, "verification_uri", base + "/device",
                        "verification_uri_complete", base + "/device?userCode=" + user, "expires_in", 600, "interval", 1));
                return;
            }
            case "device": {
                Map<String, Object> u = checkPassword(r.get("username"), r.get("password"));
                Map<String, Object> pending = null;
                synchronized (codes) { for (Map<String, Object> c : codes.values()) if (r.get("userCode").equals(c.get("userCode"))) pending = c; }
                if (pending == null) { sendHtml(r, "<p>Unknown code " + esc(r.get("userCode")) + "</p>"); return; }
                if (u == null) { signInPage(r, "device", "Connect the device with code " + r.get("userCode")); return; }
                pending.put("user", u.get("id"));
                sendHtml(r, "<p id='done'>Device connected for " + esc(str(u.get("email"))) + ".</p>");
                return;
            }
            case "account/create": {
                if (r.method.equals("POST")) {
                    Object made = createAccount(r);
                    if (made instanceof String) { sendHtml(r, "<p id='error'>" + esc((String) made) + "</p>"); return; }
                    String back = r.get("returnurl");
                    if (back.startsWith("/")) { redirect(r, base + back); return; }
                    sendHtml(r, "<p id='done'>Account created for " + esc(str(map(made).get("email"))) + ".</p>");
                } else sendHtml(r, "<form method='post'><input name='email'/><input name='password' type='password'/><input name='firstName'/>"
                        + "<input name='lastName'/><input type='hidden' name='returnurl' value='" + esc(r.get("returnurl")) + "'/><button>Create</button></form>");
                return;
            }
            case "connect/token": token(r, base); return;
            case "connect/userinfo": {
                // findUser takes a session, a token or a bare user id from any request field, so
                // userinfo answers without a valid bearer access token, unlike OpenID userinfo,
                // which requires one.
                Map<String, Object> u = findUser(r, List.of());
                if (u == null) sendJson(r.ex, 401, obj("error", "invalid_token"));
                else { Map<String, Object> p = profile(u); p.put("lt", tokenSession(r.get("bearer"))); sendJson(r.ex, 200, p); }
                return;
            }
            case "connect/endsession": case "connect/revocation": {
                synchronized (this) { tokens().remove(r.get("token", "id_token_hint", "bearer")); save(); }
                // post_logout_redirect_uri is followed whatever it names, while OpenID logout
                // redirects only to a URI registered for the client.
                if (!r.get("post_logout_redirect_uri").isEmpty()) redirect(r, r.get("post_logout_redirect_uri") + "?state=" + enc(r.get("state")));
                else sendJson(r.ex, 200, obj("signedOut", true));
                return;
            }
            default:
                if (what.startsWith("account/eula")) { eulaPage(r); return; }
                sendJson(r.ex, 404, obj("error", "not_found", "path", what));
        }
    }

    String tokenSession(String accessToken) {
        synchronized (this) { return str(child(db, "tokenSessions").get(accessToken)); }
    }

    void token(Req r, String issuer) throws IOException {
        String grant = r.get("grant_type");
        Map<String, Object> u = null;
        String nonce = "", client = r.get("client_id");
        boolean kept = false;
        if (grant.equals("password")) {
            u = checkPassword(r.get("username"), r.get("password"));
            if (u == null) { grantError(r, 2, "Invalid user name or password"); return; }
            if (Boolean.FALSE.equals(u.get("verified"))) { grantError(r, 21, "The account " + u.get("email") + " is not verified"); return; }
            // a sign-in that keeps the device signed in (offline access) counts against the account's limit
            if (r.get("offline_access").equals("true")) synchronized (this) {
                if (signIns(u) >= ((Number) u.getOrDefault("signInLimit", 3)).intValue()) { grantError(r, 27, "Too many active sign-ins for " + u.get("email")); return; }
                u.put("signIns", signIns(u) + 1);
                kept = true;
            }
        } else if (grant.equals("authorization_code") || grant.endsWith("device_code")) {
            String code = r.get(grant.equals("authorization_code") ? "code" : "device_code");
            Map<String, Object> c;
            synchronized (codes) { c = codes.get(code); }
            if (c == null) { sendJson(r.ex, 400, obj("error", grant.endsWith("device_code") ? "expired_token" : "invalid_grant")); return; }
            if (c.get("user") == null) { sendJson(r.ex, 400, obj("error", "authorization_pending")); return; }
            String challenge = str(c.get("challenge"));
            // Only the S256 transform is checked and code_challenge_method is ignored, so a plain
            // challenge, which PKCE also allows, fails here; nor are redirect_uri or client_id
            // compared with those the code was issued for.
            if (!challenge.isEmpty() && !challenge.equals(b64url(sha256(r.get("code_verifier"))))) { sendJson(r.ex, 400, obj("error", "invalid_grant")); return; }
            synchronized (codes) { codes.remove(code); }
            nonce = str(c.get("nonce"));
            if (client.isEmpty()) client = str(c.get("client"));
            String id = str(c.get("user"));
            for (Map<String, Object> x : users()) if (id.equals(x.get("id"))) u = x;
        } else if (grant.equals("refresh_token")) {
            String id = str(tokens().get(r.get("refresh_token")));
            for (Map<String, Object> x : users()) if (id.equals(x.get("id"))) u = x;
        } else { sendJson(r.ex, 400, obj("error", "unsupported_grant_type")); return; }
        if (u == null) { sendJson(r.ex, 400, obj("error", "invalid_grant")); return; }
        long now = System.currentTimeMillis() / 1000;
        String lt = newSession(u);
        if (kept) synchronized (this) { child(db, "keptSignIns").put(lt, u.get("id")); }
        Map<String, Object> claims = obj("iss", issuer, "sub", u.get("id"), "aud", client.isEmpty() ? "app" : client, "iat", now, "exp", now + 3600,
                "lt", lt, "fs_lcid", u.get("id"), "email", u.get("email"), "user_name", u.get("userName"),
                "given_name", u.get("firstName"), "family_name", u.get("lastName"));
        // exp lies an hour ahead, but tokens() keeps the access and refresh tokens with no expiry,
        // so they go on working after it, unlike a provider, which rejects an expired access
        // token.
        String access = jwt(claims, false);
        if (!nonce.isEmpty()) claims.put("nonce", nonce);
        String refresh = hex(UUID.randomUUID().toString());
        synchronized (this) { tokens().put(access, u.get("id")); tokens().put(refresh, u.get("id")); child(db, "tokenSessions").put(access, lt); save(); }
        Map<String, Object> reply = obj("access_token", access, "token_type", "Bearer", "expires_in", 3600, "refresh_token", refresh,
                "id_token", jwt(claims, true), "scope", r.get("scope").isEmpty() ? "openid profile email offline_access" : r.get("scope"));
        // region jlogin: the app's password sign-in (LoginManager.handleLoginToken) reads the profile from the token reply itself
        reply.putAll(profile(u));
        // endregion jlogin
        sendJson(r.ex, 200, reply);
    }

    /** A password grant's refusal: the OAuth error with the ErrorCode and Error that the app's sign-in reads. */
    static void grantError(Req r, int code, String message) throws IOException {
        sendJson(r.ex, 400, obj("error", "invalid_grant", "error_description", message, "ErrorCode", code, "Error", message));
    }

    static int signIns(Map<String, Object> u) { return ((Number) u.getOrDefault("signIns", 0)).intValue(); }

    /** An unsigned token with URL-safe Base64 parts, as the app and AppAuth read them; the access token carries a placeholder signature. */
    static String jwt(Map<String, Object> claims, boolean idToken) {
        // alg is none and nothing is signed: the access token ends in a literal sig part and the
        // ID token in an empty one, unlike an OpenID provider, which signs its ID tokens, for
        // instance with RS256 as the discovery document also lists.
        String head = Json.write(obj("alg", "none", "typ", "JWT")), body = Json.write(claims);
        return b64url(head.getBytes(StandardCharsets.UTF_8)) + "." + b64url(body.getBytes(StandardCharsets.UTF_8)) + (idToken ? "." : ".sig");
    }

    void signInPage(Req r, String action, String title) throws IOException {
        StringBuilder hidden = new StringBuilder();
        r.p.forEach((k, v) -> { if (!k.equals("username") && !k.equals("password")) hidden.append("<input type='hidden' name='").append(esc(k)).append("' value='").append(esc(v)).append("'/>"); });
        sendHtml(r, "<h1>" + esc(title) + "</h1><form method='post' action='" + r.base + "/identity/" + action + "'>" + hidden
                + "<input name='username'/><input name='password' type='password'/><button>Sign in</button></form>");
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    void sendHtml(Req r, String body) throws IOException {
        send(r.ex, 200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void redirect(Req r, String to) throws IOException {
        r.ex.getResponseHeaders().set("Location", to);
        send(r.ex, 302, "text/plain", new byte[0]);
    }

    static void sendJson(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    synchronized void save() {
        try {
            Path tmp = state.resolve("db.json.tmp");
            Files.writeString(tmp, Json.write(db));
            Files.move(tmp, state.resolve("db.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static synchronized Map<String, Object> child(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    static synchronized List<Object> list(Map<String, Object> m, String key) {
        return (List<Object>) m.computeIfAbsent(key, k -> new ArrayList<>());
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) { return o == null ? "" : o instanceof String ? (String) o : Json.write(o); }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    static String safe(String s) { return s.replaceAll("[^A-Za-z0-9._-]", "_"); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"); }
    static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII)); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The SHA-256 of s in hex; hex(UUID) makes a fresh random token. */
    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : sha256(s)) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** Minimal JSON: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("Trailing text at " + j.i);
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    // The character after a key is skipped without checking that it is a colon,
                    // and after each member or element any character other than the closing
                    // bracket counts as the separator, so this parser reads some text that a JSON
                    // parser rejects.
                    ws(); String k = string(); ws(); i++;        // ':'
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            for (String w : List.of("true", "false", "null"))
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            // Number characters are gathered loosely, so a leading plus sign such as +1 is read as
            // the Double 1.0, which JSON does not allow.
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            return n.matches("-?\\d+") && n.length() < 19 ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        static void write(Object o, StringBuilder b) {
            if (o == null) b.append("null");
            else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object v : (Collection<?>) o) { if (!first) b.append(','); first = false; write(v, b); }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else quote(o.toString(), b);
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
