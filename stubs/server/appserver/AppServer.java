// Stand-in for the app's HTTP server (the app server the code reaches at https://<host>/klian and
// the upload, log and statistics hosts). Plain JDK code written from the library's callers; it is
// not the real server. State lives in memory, loaded from seed.json next to this file.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Start with {@link #start()}: it serves on loopback and turns the host setting on, that is the
 * HTTP(S) proxy of this JVM (http.proxyHost/https.proxyHost = 127.0.0.1 and the proxy port), so
 * every host the code names reaches this server and nothing beyond it. JSON calls are answered
 * in the {ret, msg, data} envelope (ret 1 = success) and must carry sign = hex MD5 of the body.
 */
public final class AppServer {
    public static final String PREFIX = "/klian";
    static final int PAGE_SIZE = 2;
    static AppServer instance;

    final Map<String, Object> seed;
    final HttpServer http;
    final LoopbackProxy proxy;
    /** The push-server stand-in, which the dispatched endpoints and the route service name. */
    public final PushServer push;
    /** Push client ids bound to an account by /push/bind: client id to mid. */
    public final Map<String, Long> pushBindings = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    final Map<Long, Map<String, Object>> users = new ConcurrentHashMap<>();
    final Map<Long, String> nonces = new ConcurrentHashMap<>();
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Set<String> downHosts = Collections.synchronizedSet(new HashSet<>());
    final Set<String> failingPaths = Collections.synchronizedSet(new HashSet<>());
    /** The guide cards each session was shown: "token gtype". */
    final Set<String> cardsShown = Collections.synchronizedSet(new HashSet<>());
    /** Every call answered, as "host path". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Log uploads received: each the decoded JSON body. */
    public final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();
    /** Statistics reports received. */
    public final List<Map<String, Object>> statistics = new CopyOnWriteArrayList<>();
    /** IM messages stored, oldest first: msgid, ctype (1 single, 2 group), mtype, content, uid (sender), to or dialogid. */
    public final List<Map<String, Object>> imMessages = new CopyOnWriteArrayList<>();
    final Map<Long, Map<String, Object>> imGroups = new ConcurrentHashMap<>();
    final Set<String> imHidden = ConcurrentHashMap.newKeySet();
    /** Messages reported (/im/msg/shield/create): uid, msgid, type (the reason id), content. */
    public final List<Map<String, Object>> imReports = new CopyOnWriteArrayList<>();
    long nextMid;
    long nextMsgId = 1;
    /** Offline web projects: name → the version the package list offers now. */
    final Map<String, Long> offlineLatest = new ConcurrentHashMap<>();
    /** The API's other areas, each in a file of its own beside this one. */
    final List<Part> parts = new ArrayList<>();
    /** Package-list host of the offline and web package zips. */
    static final String PACKAGE_HOST = "https://h5.kidsapp.example/files/";

    @SuppressWarnings("unchecked")
    private AppServer(int port) throws Exception {
        try (InputStream in = AppServer.class.getResourceAsStream("seed.json")) {
            seed = Json.object(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        nextMid = ((Number) seed.get("next_mid")).longValue();
        for (Object u : (List<Object>) seed.get("users")) {
            Map<String, Object> user = new LinkedHashMap<>((Map<String, Object>) u);
            users.put(((Number) user.get("mid")).longValue(), user);
        }
        downHosts.addAll((List<String>) (List<?>) seed.get("down_hosts"));
        for (Object g : (List<Object>) seed.get("im_groups")) {
            imGroups.put(number((Map<String, Object>) ((Map<String, Object>) g).get("info"), "dialogid"), (Map<String, Object>) g);
        }
        // Chat messages other users sent before the start: to a mid ("to") or into a group ("dialogid").
        for (Map<String, Object> m : list("im_messages")) {
            boolean group = m.containsKey("dialogid");
            post(number(m, "from"), group ? 2 : 1, number(m, group ? "dialogid" : "to"), Json.map("mtype", m.get("mtype"),
                    "content", m.get("content"), "localid", 0L));
        }
        for (Map<String, Object> project : list("offline_projects")) {
            String name = (String) project.get("name");
            for (Map.Entry<String, Object> v : ((Map<String, Object>) project.get("versions")).entrySet()) {
                files.put("ops/" + name + "/" + v.getKey() + ".zip", zip("", (Map<String, Object>) v.getValue(), true));
            }
            offlineLatest.put(name, ((Number) project.get("latest")).longValue());
        }
        for (Map<String, Object> pack : list("web_packages")) {
            String dir = String.valueOf(pack.get("installdir")).substring(1);
            files.put("web/" + dir + "_" + pack.get("version") + ".zip", zip(dir + "/", (Map<String, Object>) pack.get("files"), false));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        String store = System.getProperty("appserver.keystore");
        if (store == null) {
            store = LoopbackProxy.keyStore((List<String>) (List<?>) seed.get("hosts")).getPath();
            System.setProperty("appserver.keystore", store);
        }
        // What a device with this proxy has: its certificate installed as trusted (set before any
        // TLS context here is made, since the platform keeps the first default trust it builds).
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", LoopbackProxy.STORE_PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        proxy = new LoopbackProxy(port, http.getAddress().getPort(), new File(store), downHosts::contains);
        push = new PushServer(proxy.tls());
        parts.add(new ProfileApi());
        parts.add(new MediaPayApi());
        parts.add(new AccountApi());
        parts.add(new ShopApi());
        parts.add(new ChatApi());
        parts.add(new ServiceApi(this));
    }

    /** Starts the stand-in once (on the port of -Dappserver.port, else an ephemeral one) and sets the host setting. */
    public static synchronized AppServer start() throws Exception {
        if (instance == null) {
            instance = new AppServer(Integer.getInteger("appserver.port", 0));
            String port = String.valueOf(instance.proxy.port());
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", port);
            }
            System.setProperty("http.nonProxyHosts", "");
            // and a default host name check that compares the certificate's names.
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
                try {
                    return LoopbackProxy.names((X509Certificate) session.getPeerCertificates()[0], host);
                } catch (Exception e) {
                    return false;
                }
            });
        }
        return instance;
    }

    public int port() {
        return proxy.port();
    }

    /** The last SMS code sent to the phone, as a person would read it off the phone. */
    public String smsCode(String area, String phone) {
        return smsCodes.get(area + " " + phone);
    }

    /** A host that can't be reached while down (the proxy fails the connection to it). */
    public void setHostDown(String host, boolean down) {
        if (down) downHosts.add(host); else downHosts.remove(host);
    }

    /** A path that answers HTTP 503 on every host while failing. */
    public void setPathFailing(String path, boolean failing) {
        if (failing) failingPaths.add(path); else failingPaths.remove(path);
    }

    public Map<String, Object> user(long mid) {
        return users.get(mid);
    }

    /** Another user's text message to a mid, as that user's client sends it; returns its msgid. */
    public long imSend(long from, long to, String text) {
        return (Long) post(from, 1, to, Json.map("mtype", 1L, "content", text, "localid", 0L)).get("msgid");
    }

    /** Publishes another version (one of those in the seed) of an offline web project. */
    public void publishOffline(String name, long version) {
        offlineLatest.put(name, version);
    }

    // ---- dispatch -------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                download(ex, path.substring("/files/".length()));
                return;
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (path.startsWith(PREFIX)) path = path.substring(PREFIX.length());
            if (failingPaths.contains(path)) {
                send(ex, 503, "text/plain", new byte[0], null);
                return;
            }
            Object reply;
            if (path.startsWith("/route/")) {
                // the push route service answers bare JSON: an install id, or the route to the push server
                reply(ex, path.startsWith("/route/installid/")
                        ? Json.map("installid", token()) : pushRoute());
                return;
            }
            if (host.endsWith("open.weixin.qq.com")) {
                // the WeChat SDK's QR login reads bare JSON
                reply(ex, AccountApi.qrConnect(this, path, query(ex, "uuid")));
                return;
            }
            if (type.startsWith("multipart/form-data")) {
                reply = upload(host, type, body);
                // an upload to a path an area serves is handed to it with what was stored
                for (Part part : parts) {
                    Object done = part.api(this, host, path, (Map<String, Object>) reply);
                    if (done != null) {
                        reply = done;
                        break;
                    }
                }
            } else if (path.equals("/report/log/data")) {
                reply = logData(body);
            } else if (path.equals("/statistics/report")) {
                Map<String, Object> report = new LinkedHashMap<>();
                for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) report.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                statistics.add(report);
                reply = Json.map();
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                String sign = query(ex, "sign");
                if (sign == null || !sign.equals(md5(text))) {
                    throw new ApiError(-1, "sign mismatch");
                }
                Map<String, Object> req = Json.object(text);
                // parameters a call carries in its query (WeChat's API) count as posted ones
                for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) req.putIfAbsent(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                reply = api(host, path, req);
            }
            reply(ex, Json.map("ret", 1, "msg", "", "data", reply));
        } catch (ApiError e) {
            reply(ex, Json.map("ret", e.ret, "msg", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            calls.add(host + " " + ex.getRequestURI().getPath());
        }
    }

    @SuppressWarnings("unchecked")
    Object api(String host, String path, Map<String, Object> req) throws ApiError {
        switch (path) {
            case "/base/dispatch/domain/get": {
                // a test host dispatches to the test environment's hosts
                Map<String, Object> dispatch = new LinkedHashMap<>((Map<String, Object>) seed.get(
                        host.startsWith("test") ? "test_dispatch" : "dispatch"));
                dispatch.put("endpoints", List.of(Json.write(pushRoute())));
                return Json.map("ent", dispatch);
            }
            case "/push/bind":
                pushBindings.put(String.valueOf(req.get("clientid")), ((Number) byToken(req).get("mid")).longValue());
                return Json.map();
            case "/push/unbind":
                pushBindings.remove(String.valueOf(req.get("clientid")));
                return Json.map();
            case "/appconfig/resource/reserve/domain/list":
                return Json.map("ent", Json.map("items", seed.get("reserve_domains")));
            case "/report/log/config":
                return Json.map("ent", Json.map("items", seed.get("log_configs"), "clientip", "127.0.0.1"));
            case "/rtc/multi/room/report/statistics":
                statistics.add(req);
                return Json.map();
            case "/account/register_guest": {
                Map<String, Object> user = newUser(true);
                return Json.map("mid", user.get("mid"), "pw", user.get("pw"), "token", user.get("token"));
            }
            case "/account/nonce_uptoken": {
                long mid = number(req, "mid");
                if (!users.containsKey(mid)) throw new ApiError(-11, "no such account");
                String nonce = token();
                nonces.put(mid, nonce);
                return Json.map("nonce", nonce);
            }
            case "/account/uptoken": {
                long mid = number(req, "mid");
                Map<String, Object> user = users.get(mid);
                String nonce = nonces.remove(mid);
                if (user == null || nonce == null || !nonce.equals(req.get("nonce"))
                        || !md5(user.get("pw") + nonce + mid).equals(req.get("key"))) {
                    throw new ApiError(-11, "login expired, please log in again");
                }
                user.put("token", token());
                return session(user);
            }
            case "/account/login": {
                for (Map<String, Object> user : users.values()) {
                    if (String.valueOf(req.get("phone")).equals(user.get("phone"))
                            && String.valueOf(req.get("area")).equals(user.get("area"))) {
                        if (!String.valueOf(req.get("pw")).equals(user.get("pw"))) break;
                        user.put("token", token());
                        return session(user);
                    }
                }
                throw new ApiError(-2, "wrong phone number or password");
            }
            case "/base/account/vcode/get":
                return AccountApi.sendCode(this, req);
            case "/account/vcode/check":
                return Json.map("ent", Json.map("ok", checkCode(req)), "ext", Json.map());
            case "/account/update_name":
            case "/account/update_enname":
            case "/account/update_gender":
            case "/account/update_birthday":
            case "/account/update_sign/v2": {
                Map<String, Object> user = byToken(req);
                Map<String, Object> info = (Map<String, Object>) user.get("member_info");
                String field = path.substring("/account/update_".length()).replace("/v2", "");
                info.put(field, req.get(field));
                return Json.map("member_info", info);
            }
            case "/appconfig/spelling/get":
                return seed.get("online_config");
            case "/appconfig/feature_check/list":
                return Json.map("ent", Json.map("featurelist",
                        ((Map<String, Object>) seed.get("features")).getOrDefault(req.get("product"), List.of())));
            case "/wechat/wechatcourse/honor/commodity/list": {
                // The topic's commodities (topic 0: every topic's), a page of PAGE_SIZE from the posted
                // offset, with what the owner has of them (ShopApi).
                List<Object> topic = new ArrayList<>();
                for (Object c : (List<Object>) seed.get("commodities")) {
                    if (number(req, "topicid") == 0 || number((Map<String, Object>) c, "topicid") == number(req, "topicid")) topic.add(c);
                }
                int from = (int) Math.min(number(req, "offset"), topic.size());
                int to = Math.min(from + PAGE_SIZE, topic.size());
                List<Object> page = ShopApi.current.items(this, topic.subList(from, to));
                return Json.map("ent", Json.map("items", page, "offset", (long) to,
                        "more", to < topic.size()), "ext", ShopApi.current.listExtra(this,
                        req.get("owner") == null ? 0 : number(req, "owner"), page));
            }
            case "/wechat/wechatcourse/spelling/guidcard/get": {
                // The seeded card of the asked type, once a session; none: no "ent", which the app reads as a failure.
                Object card = ((Map<String, Object>) seed.get("guide_cards")).get(req.get("gtype"));
                return card == null || !cardsShown.add(req.get("token") + " " + req.get("gtype")) ? Json.map() : Json.map("ent", card);
            }
            case "/wechat/wechatcourse/spelling/titlebar/click":
                // A title-bar tap is taken; no page is offered for it.
                return Json.map("ent", Json.map("url", ""));
            case "/wechat/wechatcourse/spelling/plate/resolve": {
                // A shared text the seed knows: an ent of type 1 whose meta (a JSON string) holds its route; else no ent.
                Object route = ((Map<String, Object>) seed.get("shared_texts")).get(req.get("key"));
                return route == null ? Json.map() : Json.map("ent", Json.map("type", 1L, "meta", Json.write(Json.map("route", route))));
            }
            case "/profile/stu/other":
                return Json.map("user_info", profile(number(req, "user_id")));
            case "/account/update_phone": {
                Map<String, Object> user = byToken(req);
                if (!checkCode(req)) throw new ApiError(-4, "wrong verification code");
                user.put("area", req.get("area"));
                user.put("phone", req.get("phone"));
                return Json.map("phone", req.get("phone"));
            }
            case "/base/app/h5/package/list": {
                List<Object> items = new ArrayList<>();
                List<Object> infos = new ArrayList<>();
                for (Map<String, Object> project : list("offline_projects")) {
                    String name = (String) project.get("name");
                    String id = "ops/" + name + "/" + offlineLatest.get(name) + ".zip";
                    items.add(Json.map("projectid", project.get("projectid"), "name", name,
                            "latestversion", offlineLatest.get(name), "upgradetype", project.get("upgradetype"),
                            "fullurl", PACKAGE_HOST + id, "fullmd5", toHex(digest(files.get(id))),
                            "incrementalurl", "", "incrementalmd5", ""));
                    infos.add(Json.map("projectid", project.get("projectid"), "name", name, "root", project.get("root"),
                            "downloadpolicy", project.get("downloadpolicy"), "downgradepolicy", project.get("downgradepolicy")));
                }
                return Json.map("ent", Json.map("items", items), "ext", Json.map("projectinfos", infos));
            }
            case "/base/app/h5/webpackage/list": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> pack : list("web_packages")) {
                    String dir = String.valueOf(pack.get("installdir"));
                    items.add(Json.map("url", PACKAGE_HOST + "web/" + dir.substring(1) + "_" + pack.get("version") + ".zip",
                            "installdir", dir, "version", pack.get("version")));
                }
                return Json.map("ent", Json.map("items", items, "more", false, "offset", (long) items.size()));
            }
            default:
                if (path.startsWith("/im/")) return im(path, number(byToken(req), "mid"), req);
                for (Part part : parts) {
                    Object reply = part.api(this, host, path, req);
                    if (reply != null) return reply;
                }
                throw new ApiError(-404, "no such api: " + path);
        }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> pushRoute() {
        Map<String, Object> route = new LinkedHashMap<>((Map<String, Object>) seed.get("push_route"));
        route.put("port", String.valueOf(push.port()));
        return route;
    }

    boolean checkCode(Map<String, Object> req) {
        String code = smsCodes.get(req.get("area") + " " + req.get("phone"));
        return code != null && code.equals(String.valueOf(req.get("code")));
    }

    Map<String, Object> newUser(boolean guest) {
        Map<String, Object> user = new LinkedHashMap<>();
        synchronized (this) {
            user.put("mid", nextMid++);
        }
        user.put("pw", md5(token()));
        user.put("token", token());
        user.put("guest", guest);
        user.put("member_info", Json.map("name", "", "avatar", "", "gender", 0L, "cate", 1L));
        users.put((Long) user.get("mid"), user);
        return user;
    }

    Map<String, Object> session(Map<String, Object> user) {
        return Json.map("mid", user.get("mid"), "pw", user.get("pw"), "token", user.get("token"),
                "phone", user.get("phone"), "loginident", "phone", "member_info", user.get("member_info"),
                // an account with no phone, or one the seed marks unverified, is asked to bind one
                "isneedbindphone", user.get("phone") == null || Boolean.FALSE.equals(user.get("phone_verified")),
                "forcebindphone", user.get("phone") == null || Boolean.FALSE.equals(user.get("phone_verified")) ? 1L : 0L);
    }

    Map<String, Object> byToken(Map<String, Object> req) throws ApiError {
        for (Map<String, Object> user : users.values()) {
            if (user.get("token") != null && user.get("token").equals(req.get("token"))) return user;
        }
        throw new ApiError(-11, "login expired, please log in again");
    }

    // ---- IM: messages seen from each user's side, groups from seed.json -----------------------

    @SuppressWarnings("unchecked")
    Object im(String path, long me, Map<String, Object> req) throws ApiError {
        switch (path) {
            case "/im/sinchat":
                return post(me, 1, number(req, "touser"), req);
            case "/im/group/chat":
                if (!members(group(number(req, "dialogid"))).contains(me)) throw new ApiError(2, "not a member of this group");
                return post(me, 2, number(req, "dialogid"), req);
            case "/im/sync_msgs":
            case "/im/history/msgs": {
                boolean sync = path.equals("/im/sync_msgs");
                // Newest first; sync takes ids in (after, upTo], history those below offset in one chat.
                long after = sync ? number(req, "bmsgid") : 0, upTo = sync ? number(req, "emsgid") : number(req, "offset");
                if (sync && upTo == 0) after = number(req, "max_msgid");
                if (upTo == 0) upTo = Long.MAX_VALUE; else if (!sync) upTo--;
                long ctype = sync ? 0 : number(req, "ctype"), chat = sync ? 0 : number(req, ctype == 2 ? "dialogid" : "touid");
                List<Object> page = new ArrayList<>();
                long last = upTo;
                for (int k = imMessages.size() - 1; k >= 0; k--) {
                    Map<String, Object> m = imMessages.get(k);
                    long id = (Long) m.get("msgid");
                    if (id <= after || id > upTo || !visible(m, me) || !sync && (ctype != (Long) m.get("ctype") || chat != chatOf(m, me))) continue;
                    if (page.size() == (sync ? 50 : 20)) break;
                    Map<String, Object> view = new LinkedHashMap<>(m);
                    view.remove("to");
                    view.put("peer_info", profile((Long) m.get("ctype") == 2 ? (Long) m.get("uid") : chatOf(m, me)));
                    page.add(view);
                    last = id;
                }
                boolean more = page.size() == (sync ? 50 : 20);
                if (!sync) return Json.map("ent", Json.map("items", page, "more", more), "ext", Json.map("users", List.of()));
                List<Object> groups = new ArrayList<>();
                for (Map<String, Object> g : imGroups.values()) if (members(g).contains(me)) groups.add(g.get("info"));
                // What the client had synced before (its max_msgid) counts as read.
                return Json.map("ent", Json.map("msgs", page, "more", more, "bmsgid", after, "emsgid", last - 1,
                        "max_record_msgid", number(req, "max_msgid")), "ext", Json.map("groups", groups, "users", List.of()));
            }
            case "/im/del/msg":
            case "/im/del/sin/dialog":
            case "/im/del/dialog": {
                String key = path.equals("/im/del/msg") ? "msgid" : path.equals("/im/del/dialog") ? "dialogid" : "touid";
                long value = number(req, key);
                for (Map<String, Object> m : imMessages) {
                    boolean hit = key.equals("msgid") ? value == (Long) m.get("msgid")
                            : (Long) m.get("ctype") == (key.equals("dialogid") ? 2 : 1) && chatOf(m, me) == value;
                    if (hit && visible(m, me)) imHidden.add(me + " " + m.get("msgid"));
                }
                return Json.map();
            }
            case "/im/group/member": {
                Map<String, Object> g = group(number(req, "dialogid"));
                if (!members(g).contains(me)) throw new ApiError(2, "not a member of this group");
                List<Object> list = new ArrayList<>();
                for (Object id : members(g)) list.add(profile((Long) id));
                return Json.map("info", g.get("info"), "quiet", false, "members", list, "ismember", true, "authclassurl", "");
            }
            case "/im/group/profileask": {
                Map<String, Object> g = group(number(req, "dialogid"));
                Map<String, Object> info = (Map<String, Object>) g.get("info");
                return Json.map("info", info, "cn", (long) members(g).size(), "ismember", members(g).contains(me),
                        "admininfo", profile(number(info, "uid")));
            }
            case "/im/opensinglechat":
                if (!users.containsKey(number(req, "touid"))) throw new ApiError(-1, "no such user");
                return Json.map();
            case "/im/msg/tipoff/type":
                // The report reasons of a report type (sType), as a page of items.
                return Json.map("ent", Json.map("items", ((Map<String, Object>) seed.get("im_report_reasons"))
                        .getOrDefault(String.valueOf(req.get("sType")), List.of()), "more", false));
            case "/im/msg/shield/create": {
                Map<String, Object> m = null;
                for (Map<String, Object> x : imMessages) if ((Long) x.get("msgid") == number(req, "msgId") && visible(x, me)) m = x;
                if (m == null) throw new ApiError(-1, "no such message");
                imReports.add(Json.map("uid", me, "msgid", m.get("msgid"), "type", number(req, "tipoffType"), "content", req.get("tipoffContent")));
                return Json.map();
            }
            case "/im/group/asklist": {
                List<Object> asks = new ArrayList<>();
                for (Map<String, Object> g : imGroups.values()) {
                    Map<String, Object> info = (Map<String, Object>) g.get("info");
                    if (number(info, "uid") != me) continue;
                    for (Object a : (List<Object>) g.get("asks")) {
                        Map<String, Object> ask = (Map<String, Object>) a;
                        asks.add(Json.map("askid", ask.get("askid"), "ut", ask.get("ut"), "group", info, "user", profile(number(ask, "user"))));
                    }
                }
                return Json.map("asks", asks);
            }
            default:
                throw new ApiError(-404, "no such api: " + path);
        }
    }

    Map<String, Object> post(long me, long ctype, long target, Map<String, Object> req) {
        Map<String, Object> m = Json.map("ctype", ctype, "mtype", req.get("mtype"), "content", req.get("content"),
                "alert", alert(req.get("mtype"), req.get("content")), "localid", req.get("localid"), "ct", System.currentTimeMillis() / 1000,
                "uid", me, ctype == 2 ? "dialogid" : "to", target);
        if (req.get("at") != null) m.put("at", req.get("at"));
        synchronized (this) {
            m.put("msgid", nextMsgId++);
            imMessages.add(m);
        }
        // The receivers' connected clients are told that a message waits (they sync it in); the sender's
        // too when the server made the message itself (no client's local id: a packet, a seeded message).
        boolean made = Long.valueOf(0).equals(req.get("localid"));
        for (Map.Entry<String, Long> client : pushBindings.entrySet()) {
            long mid = client.getValue();
            if (mid == me ? made : (ctype == 2 ? members(imGroups.get(target)).contains(mid) : mid == target)) {
                try {
                    push.deliver(client.getKey(), 1, "{}".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // not connected now: the client syncs when it connects again
                }
            }
        }
        return Json.map("msgid", m.get("msgid"), "ct", m.get("ct"));
    }

    /** What a message's notification reads: a text its words, a packet its wish, a card its title, else its kind. */
    static String alert(Object mtype, Object content) {
        long type = ((Number) mtype).longValue();
        if (type == 1) return String.valueOf(content);
        if (type == 2 || type == 3) return type == 2 ? "[Picture]" : "[Voice]";
        try {
            Map<String, Object> json = Json.object(String.valueOf(content));
            if (type == 1000007) return "[Shell packet] " + json.get("wishtext");
            if (json.get("title_en") != null) return String.valueOf(json.get("title_en"));
        } catch (RuntimeException e) {
            // content that is not JSON: the kind alone
        }
        return "[Message]";
    }

    /** The chat a message belongs to as the user sees it: the group, or the other person. */
    static long chatOf(Map<String, Object> m, long me) {
        if ((Long) m.get("ctype") == 2) return (Long) m.get("dialogid");
        return (Long) m.get("uid") == me ? (Long) m.get("to") : (Long) m.get("uid");
    }

    boolean visible(Map<String, Object> m, long me) {
        if (imHidden.contains(me + " " + m.get("msgid"))) return false;
        if ((Long) m.get("ctype") == 2) return members(imGroups.get((Long) m.get("dialogid"))).contains(me);
        return (Long) m.get("uid") == me || (Long) m.get("to") == me;
    }

    Map<String, Object> group(long dialogId) throws ApiError {
        Map<String, Object> g = imGroups.get(dialogId);
        if (g == null) throw new ApiError(-1, "no such group");
        return g;
    }

    @SuppressWarnings("unchecked")
    static List<Object> members(Map<String, Object> group) {
        return group == null ? List.of() : (List<Object>) group.get("members");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> profile(long id) {
        Map<String, Object> user = users.get(id);
        Map<String, Object> info = new LinkedHashMap<>(user == null ? Json.map() : (Map<String, Object>) user.get("member_info"));
        info.put("id", id);
        return info;
    }

    // ---- logs, files ----------------------------------------------------------------------

    Object logData(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            logs.add(Json.object(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        return Json.map("ent", Json.map("items", seed.get("log_configs"), "clientip", "127.0.0.1"));
    }

    Object upload(String host, String type, byte[] body) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<Object> stored = new ArrayList<>();
        Map<String, Object> json = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=\"")) {
                String name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                String id = files.size() + 1 + "/" + name;
                files.put(id, data);
                stored.add(Json.map("url", "https://" + host + "/files/" + id, "size", (long) data.length));
            } else if (head.contains("name=\"json\"")) {
                json = Json.object(new String(data, StandardCharsets.UTF_8));
            }
        }
        Object url = stored.isEmpty() ? "" : ((Map<?, ?>) stored.get(0)).get("url");
        return Json.map("files", stored, "url", url, "json", json, "ext", Json.map("uri", url));
    }

    void download(HttpExchange ex, String id) throws IOException {
        byte[] data = files.get(id);
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0], null);
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("sdserververify", "1");
        headers.put("Content-MD5", Base64.getEncoder().encodeToString(digest(data)));
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            headers.put("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            send(ex, 206, "application/octet-stream", rest, headers);
        } else {
            send(ex, 200, "application/octet-stream", data, headers);
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String key) {
        return seed.containsKey(key) ? (List<Map<String, Object>>) seed.get(key) : Collections.emptyList();
    }

    /** A zip of the given text files under prefix; with appinfo, also appinfo.json listing each file's name, size and MD5. */
    static byte[] zip(String prefix, Map<String, Object> texts, boolean appinfo) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Object> resources = new ArrayList<>();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Object> file : texts.entrySet()) {
                byte[] data = String.valueOf(file.getValue()).getBytes(StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(prefix + file.getKey()));
                out.write(data);
                resources.add(Json.map("name", file.getKey(), "size", (long) data.length, "md5", toHex(digest(data))));
            }
            if (appinfo) {
                out.putNextEntry(new ZipEntry(prefix + "appinfo.json"));
                out.write(Json.write(Json.map("resources", resources)).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static long number(Map<String, Object> req, String key) throws ApiError {
        Object v = req.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            throw new ApiError(-3, "bad " + key);
        }
    }

    String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return toHex(b);
    }

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture as PNG bytes (the pictures the stand-in draws). */
    static byte[] png(java.awt.image.BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Hex MD5 of the UTF-8 text: the form of the request sign and of stored passwords. */
    public static String md5(String text) {
        return toHex(digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static void reply(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8), null);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body, Map<String, String> headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An area of the API: answers the paths it serves, null for any other. */
    interface Part {
        Object api(AppServer server, String host, String path, Map<String, Object> req) throws ApiError;
    }

    static final class ApiError extends Exception {
        final int ret;

        ApiError(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    /** Runs the stand-in on its own (for the start): prints the proxy port and waits. */
    public static void main(String[] args) throws Exception {
        System.out.println("app-server stand-in: proxy 127.0.0.1:" + start().port());
        Thread.currentThread().join();
    }
}
