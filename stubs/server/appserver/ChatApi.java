// Stand-in for the app server's shell red-packet endpoints (/activity/hongbao/config and
// /activity/shellhongbao/gen|check|open|get) and the chat picture upload (/upload/oncepic), written
// from the app's callers; not the real server.
// Packets live in memory; each user's shells start at the seed's "shells" (0 if not listed).
package appserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChatApi implements AppServer.Part {
    /** Packets by id: id, uid, htype (0 single, 1 group), bussid, partcn, totalshellcn, wishtext, shares, grabs. */
    final Map<Long, Map<String, Object>> packets = new ConcurrentHashMap<>();
    long nextId = 5001;
    boolean seeded;

    @Override
    @SuppressWarnings("unchecked")
    public Object api(AppServer server, String host, String path, Map<String, Object> req) throws AppServer.ApiError {
        synchronized (this) {
            // Packets other users sent before the start (their messages are among the seed's im_messages).
            if (!seeded) {
                seeded = true;
                for (Map<String, Object> p : server.list("shell_papers")) {
                    Map<String, Object> packet = new LinkedHashMap<>(p);
                    List<Object> shares = new ArrayList<>();
                    long parts = AppServer.number(p, "partcn"), shells = AppServer.number(p, "totalshellcn");
                    for (long i = 0; i < parts; i++) shares.add(shells / parts + (i < shells % parts ? 1 : 0));
                    packet.putAll(Json.map("shares", shares, "grabs", new ArrayList<>(), "ct", System.currentTimeMillis() / 1000));
                    packets.put(AppServer.number(p, "id"), packet);
                }
            }
        }
        switch (path) {
            case "/upload/oncepic": {
                // A chat picture (the upload's stored file): its original and thumbnail, both that file, with its MD5 and size.
                String url = String.valueOf(req.get("url"));
                byte[] data = server.files.getOrDefault(url.substring(url.indexOf("/files/") + 7), new byte[0]);
                java.awt.image.BufferedImage image = null;
                try {
                    image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
                } catch (java.io.IOException e) {
                    // not a picture the JDK reads: no size
                }
                String md5 = AppServer.toHex(AppServer.digest(data));
                return Json.map("origin", Json.map("url", url, "md5", md5), "tiny", Json.map("url", url, "md5", md5,
                        "w", image == null ? 0L : (long) image.getWidth(), "h", image == null ? 0L : (long) image.getHeight()));
            }
            case "/activity/hongbao/config":
                return Json.map("ent", Json.map("config", server.seed.get("shell_paper_config")));
            case "/activity/shellhongbao/gen":
                return generate(server, server.byToken(req), req);
            case "/activity/shellhongbao/check":
            case "/activity/shellhongbao/open": {
                long me = AppServer.number(server.byToken(req), "mid");
                Map<String, Object> packet = packet(req);
                if (!mayGrab(server, packet, me) && AppServer.number(packet, "uid") != me) {
                    throw new AppServer.ApiError(-1, "this packet is not for you");
                }
                if (path.endsWith("/open")) open(server, packet, me);
                Map<String, Object> owner = server.profile(AppServer.number(packet, "uid"));
                return Json.map("ent", Json.map("info", view(packet, me), "grabinfo", grabOf(packet, me)),
                        "ext", Json.map("vipinfo", Json.map("uid", packet.get("uid")), "userinfo", owner,
                                "headtips", packet.get("wishtext"), "tips", status(packet) == 1 ? "All taken" : "Expired"));
            }
            case "/activity/shellhongbao/get": {
                long me = AppServer.number(server.byToken(req), "mid");
                Map<String, Object> packet = packet(req);
                List<Object> users = new ArrayList<>(List.of(server.profile(AppServer.number(packet, "uid"))));
                List<Object> vips = new ArrayList<>();
                long best = 0, bestCn = 0;
                for (Object g : (List<Object>) packet.get("grabs")) {
                    long uid = AppServer.number((Map<String, Object>) g, "uid"), cn = AppServer.number((Map<String, Object>) g, "grabshellcn");
                    users.add(server.profile(uid));
                    vips.add(Json.map("uid", uid));
                    if (cn > bestCn) { best = uid; bestCn = cn; }
                }
                // The luckiest grab is named only once the packet is all taken.
                return Json.map("ent", Json.map("info", view(packet, me), "grabinfo", grabOf(packet, me),
                                "bestuid", status(packet) == 1 ? best : 0L, "items", packet.get("grabs"), "more", false),
                        "ext", Json.map("vipinfos", vips, "userinfos", users, "isfollow", false, "backtips", ""));
            }
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    Object generate(AppServer server, Map<String, Object> user, Map<String, Object> req) throws AppServer.ApiError {
        long me = AppServer.number(user, "mid");
        if (AppServer.number(req, "uid") != me) throw new AppServer.ApiError(-1, "wrong sender");
        long htype = AppServer.number(req, "htype"), target = AppServer.number(req, "bussid");
        long parts = AppServer.number(req, "partcn"), shells = AppServer.number(req, "shellcn");
        Map<String, Object> config = (Map<String, Object>) server.seed.get("shell_paper_config");
        if (htype == 1) {
            List<Object> members = AppServer.members(server.group(target));
            if (!members.contains(me)) throw new AppServer.ApiError(2, "not a member of this group");
            if (parts > members.size()) throw new AppServer.ApiError(-1, "More packets than people in the group");
        } else if (parts != 1 || !server.users.containsKey(target)) {
            throw new AppServer.ApiError(-1, "no such user");
        }
        if (parts <= 0 || shells < parts || shells > AppServer.number(config, "maxshellcn")
                || parts > AppServer.number(config, "maxpartcn")) {
            throw new AppServer.ApiError(-1, "wrong amount or count");
        }
        synchronized (server) {
            if (balance(server, user) < shells) throw new AppServer.ApiError(-5, "Not enough shells");
            user.put("shells", balance(server, user) - shells);
        }
        List<Object> shares = new ArrayList<>();
        for (long i = 0; i < parts; i++) shares.add(shells / parts + (i < shells % parts ? 1 : 0));
        long id;
        synchronized (this) {
            id = nextId++;
        }
        Map<String, Object> packet = Json.map("id", id, "uid", me, "htype", htype, "bussid", target, "partcn", parts,
                "totalshellcn", shells, "wishtext", req.get("wishtext"), "shares", shares, "grabs", new ArrayList<>(),
                "ct", System.currentTimeMillis() / 1000);
        packets.put(id, packet);
        // The packet goes into the chat as a message from the sender.
        server.post(me, htype == 1 ? 2 : 1, target, Json.map("mtype", 1000007L,
                "content", Json.write(Json.map("hbid", id, "wishtext", req.get("wishtext"))), "localid", 0L));
        return Json.map("ent", Json.map("id", id));
    }

    @SuppressWarnings("unchecked")
    void open(AppServer server, Map<String, Object> packet, long me) throws AppServer.ApiError {
        synchronized (packet) {
            if (!mayGrab(server, packet, me)) throw new AppServer.ApiError(-1, "this packet is not for you");
            List<Object> grabs = (List<Object>) packet.get("grabs");
            if (!grabOf(packet, me).isEmpty() || status(packet) != 0) return;
            long cn = (Long) ((List<Object>) packet.get("shares")).get(grabs.size());
            grabs.add(Json.map("id", packet.get("id"), "uid", me, "ut", System.currentTimeMillis() / 1000, "grabshellcn", cn));
            Map<String, Object> user = server.users.get(me);
            synchronized (server) {
                user.put("shells", balance(server, user) + cn);
            }
        }
    }

    /** A group packet is for the group's members but its sender; a single one for its receiver. */
    static boolean mayGrab(AppServer server, Map<String, Object> packet, long me) throws AppServer.ApiError {
        long target = AppServer.number(packet, "bussid");
        if (AppServer.number(packet, "htype") == 1) {
            return AppServer.number(packet, "uid") != me && AppServer.members(server.group(target)).contains(me);
        }
        return target == me;
    }

    Map<String, Object> packet(Map<String, Object> req) throws AppServer.ApiError {
        Map<String, Object> packet = packets.get(AppServer.number(req, "id"));
        if (packet == null) throw new AppServer.ApiError(-1, "no such packet");
        return packet;
    }

    /** 0 open, 1 all taken, 2 expired (a day after sending). */
    @SuppressWarnings("unchecked")
    static long status(Map<String, Object> packet) {
        if (((List<Object>) packet.get("grabs")).size() == (Long) packet.get("partcn")) return 1;
        return System.currentTimeMillis() / 1000 - (Long) packet.get("ct") > 86400 ? 2 : 0;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> view(Map<String, Object> packet, long me) {
        long grabbed = 0;
        for (Object g : (List<Object>) packet.get("grabs")) grabbed += (Long) ((Map<String, Object>) g).get("grabshellcn");
        Map<String, Object> grab = grabOf(packet, me);
        return Json.map("id", packet.get("id"), "uid", packet.get("uid"), "htype", packet.get("htype"),
                "partcn", packet.get("partcn"), "grabcn", (long) ((List<Object>) packet.get("grabs")).size(),
                "totalshellcn", packet.get("totalshellcn"), "grabshellcn", grabbed, "status", status(packet),
                "wishtext", packet.get("wishtext"), "mygrabcn", grab.isEmpty() ? 0L : grab.get("grabshellcn"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> grabOf(Map<String, Object> packet, long me) {
        for (Object g : (List<Object>) packet.get("grabs")) {
            if ((Long) ((Map<String, Object>) g).get("uid") == me) return (Map<String, Object>) g;
        }
        return new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static long balance(AppServer server, Map<String, Object> user) {
        Object shells = user.get("shells");
        if (shells == null) shells = ((Map<String, Object>) server.seed.get("shells")).get(String.valueOf(user.get("mid")));
        return shells == null ? 0 : ((Number) shells).longValue();
    }
}
