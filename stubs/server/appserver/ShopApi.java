// Stand-in for the app server's achievement shop (the growth system): topics and their
// commodities seen by an owner, the shells an account holds, commodities bought and their buyers,
// pieces, boxes to open and the rewards a child has earned. Plain JDK code written from the app's
// callers; state lives in memory, loaded from seed.json's "shop" block.
package appserver;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** The shop's endpoints; answers null for any other path. */
public final class ShopApi implements AppServer.Part {
    static final String PICTURES = AppServer.PACKAGE_HOST + "shop/";
    /** The instance the running stand-in holds. */
    static ShopApi current;

    /** mid to the account's shells (total earned, remain to spend), owned ids, pieces, boxes and rewards. */
    final Map<Long, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    /** Every purchase, oldest first: commodityid, uid, ct. */
    final List<Map<String, Object>> sells = new CopyOnWriteArrayList<>();
    private AppServer server;

    ShopApi() {
        current = this;
    }

    /**
     * A reward the child earned elsewhere (a finished lesson), which the next experience fetch
     * hands out: delta (shells), flower, action (0 shells, 1/5 a box, 2 level up, 3 achievement,
     * 4 commodity prompt), text, url, commodityid, level, and the VIP offer shown with it
     * (isvip, isshowvip, vippromotetext).
     */
    @SuppressWarnings("unchecked")
    public static void earn(long mid, Map<String, Object> reward) {
        ((ConcurrentLinkedQueue<Map<String, Object>>) current.account(mid).get("rewards")).add(reward);
    }

    @SuppressWarnings("unchecked")
    private synchronized void load(AppServer s) {
        if (server != null) return;
        Map<String, Object> shop = shop(s);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) shop.get("accounts")).entrySet()) {
            Map<String, Object> a = (Map<String, Object>) e.getValue();
            Map<String, Object> account = newAccount();
            account.put("total", ((Number) a.get("total")).longValue());
            account.put("remain", ((Number) a.get("remain")).longValue());
            for (Object id : (List<Object>) a.get("owned")) ((List<Long>) account.get("owned")).add(((Number) id).longValue());
            ((List<Object>) account.get("pieces")).addAll((List<Object>) a.get("pieces"));
            accounts.put(Long.parseLong(e.getKey()), account);
        }
        sells.addAll((List<Map<String, Object>>) shop.get("sells"));
        for (Map<String, Object> c : s.list("commodities")) {
            long id = ((Number) c.get("commodityid")).longValue();
            s.files.put("shop/" + id + "_on.png", png(0xff000000 | (int) (id * 0x3a5f17) & 0xffffff));
            s.files.put("shop/" + id + "_off.png", png(0xff9e9e9e));
        }
        s.files.put("shop/level.png", png(0xffffc107));
        s.files.put("shop/poster.png", frame(0xff00897b));
        server = s;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> shop(AppServer s) {
        return (Map<String, Object>) s.seed.get("shop");
    }

    static Map<String, Object> newAccount() {
        return Json.map("total", 0L, "remain", 0L, "owned", new CopyOnWriteArrayList<Long>(),
                "pieces", new CopyOnWriteArrayList<Object>(), "boxes", 0L, "rewards", new ConcurrentLinkedQueue<Map<String, Object>>());
    }

    Map<String, Object> account(long mid) {
        return accounts.computeIfAbsent(mid, k -> newAccount());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object api(AppServer s, String host, String path, Map<String, Object> req) throws AppServer.ApiError {
        load(s);
        switch (path) {
            case "/wechat/wechatcourse/honor/commodity/topic/list": {
                long owner = AppServer.number(req, "owner");
                List<Object> topics = new ArrayList<>();
                for (Map<String, Object> t : (List<Map<String, Object>>) shop(s).get("topics")) {
                    long id = AppServer.number(t, "topicid");
                    Map<String, Object> topic = new LinkedHashMap<>(t);
                    topic.put("commoditycn", (long) commodities(s, id).size());
                    topic.put("sellcn", owned(owner, id));
                    topics.add(topic);
                }
                return Json.map("ent", Json.map("items", topics, "offset", (long) topics.size(), "more", false),
                        "ext", Json.map("expinfo", expInfo(owner), "sellcn", owned(owner, 0),
                                "totalcn", (long) commodities(s, 0).size()));
            }
            case "/base/growthsystem/commodity/random/sell/uid/list": {
                // The fish of the sea world: the asker's owned commodities, in a random order.
                long me = AppServer.number(s.byToken(req), "mid");
                List<Object> fish = new ArrayList<>();
                for (Map<String, Object> c : commodities(s, 0)) {
                    if (owns(me, AppServer.number(c, "commodityid"))) fish.add(item(c));
                }
                Collections.shuffle(fish);
                return Json.map("ent", Json.map("items", fish));
            }
            case "/wechat/wechatcourse/honor/commodity/sell/list": {
                // The commodity's buyers, newest first, a page of limit from the posted offset.
                long id = AppServer.number(req, "commodityid");
                List<Object> buyers = new ArrayList<>();
                for (Map<String, Object> sell : sells) {
                    if (AppServer.number(sell, "commodityid") == id) buyers.add(0, sell);
                }
                long limit = req.get("limit") == null ? 20 : AppServer.number(req, "limit");
                int from = (int) Math.min(AppServer.number(req, "offset"), buyers.size());
                int to = (int) Math.min(from + limit, buyers.size());
                List<Object> users = new ArrayList<>();
                for (Object sell : buyers.subList(from, to)) users.add(s.profile(AppServer.number((Map<String, Object>) sell, "uid")));
                return Json.map("ent", Json.map("items", new ArrayList<>(buyers.subList(from, to)), "offset", (long) to,
                        "more", to < buyers.size()), "ext", Json.map("users", users, "vipinfos", List.of()));
            }
            case "/base/growthsystem/commodity/buy": {
                long me = AppServer.number(s.byToken(req), "mid");
                long id = AppServer.number(req, "commodityid");
                Map<String, Object> c = commodity(s, id);
                if (c == null) throw new AppServer.ApiError(-3, "no such commodity");
                Map<String, Object> account = account(me);
                synchronized (account) {
                    if (owns(me, id)) throw new AppServer.ApiError(-21, "You already have the " + c.get("name"));
                    long price = AppServer.number(item(c), "delta"), remain = (Long) account.get("remain");
                    if (remain < price) {
                        throw new AppServer.ApiError(-20, "Not enough shells: " + (price - remain) + " more needed");
                    }
                    account.put("remain", remain - price);
                    ((List<Long>) account.get("owned")).add(id);
                    sells.add(Json.map("commodityid", id, "uid", me, "ct", System.currentTimeMillis() / 1000));
                }
                return Json.map("ent", Json.map(), "ext", Json.map("expinfo", expInfo(me)));
            }
            case "/ugc/picturebook/user/learn/get": {
                // The owner's learning record: days learned (the seed's), the shells earned and owned count.
                long owner = AppServer.number(req, "owner");
                Map<String, Object> learned = (Map<String, Object>) ((Map<String, Object>) shop(s).get("learning"))
                        .getOrDefault(String.valueOf(owner), Map.of());
                return Json.map("ent", Json.map("info", Json.map("uid", owner, "daycount", learned.getOrDefault("daycount", 0L),
                        "readcount", learned.getOrDefault("readcount", 0L), "learncount", owned(owner, 0))),
                        "ext", Json.map("user", s.profile(owner), "vipinfo", Json.map("uid", owner)));
            }
            case "/base/growthsystem/experience/get":
                return experience(s, AppServer.number(s.byToken(req), "mid"));
            case "/base/growthsystem/box/open": {
                // A box the child has earned holds the next piece it lacks of the seed's box commodities.
                long me = AppServer.number(s.byToken(req), "mid");
                Map<String, Object> account = account(me);
                synchronized (account) {
                    if ((Long) account.get("boxes") == 0) throw new AppServer.ApiError(-1, "No box to open");
                    for (Object cid : (List<Object>) shop(s).get("box_commodities")) {
                        long id = ((Number) cid).longValue();
                        for (long number = 0; number < 4; number++) {
                            if (owns(me, id) || hasPiece(account, id, number)) continue;
                            account.put("boxes", (Long) account.get("boxes") - 1);
                            ((List<Object>) account.get("pieces")).add(Json.map("commodityid", id, "number", number));
                            return Json.map("ent", Json.map("info", Json.map("url", PICTURES + id + "_on.png",
                                    "text", "A piece of the " + commodity(s, id).get("name"))));
                        }
                    }
                    throw new AppServer.ApiError(-2, "The box is empty");
                }
            }
            default:
                return null;
        }
    }

    /** The next earned reward (or none): shells and flowers added, a box kept to open. */
    @SuppressWarnings("unchecked")
    Object experience(AppServer s, long me) {
        Map<String, Object> account = account(me);
        Map<String, Object> reward = ((ConcurrentLinkedQueue<Map<String, Object>>) account.get("rewards")).poll();
        if (reward == null) reward = Json.map();
        long delta = reward.get("delta") == null ? 0 : ((Number) reward.get("delta")).longValue();
        long flower = reward.get("flower") == null ? 0 : ((Number) reward.get("flower")).longValue();
        long action = reward.get("action") == null ? 0 : ((Number) reward.get("action")).longValue();
        synchronized (account) {
            account.put("total", (Long) account.get("total") + delta);
            account.put("remain", (Long) account.get("remain") + delta);
            account.put("flowers", (account.get("flowers") == null ? 0L : (Long) account.get("flowers")) + flower);
            if (action == 1 || action == 5) account.put("boxes", (Long) account.get("boxes") + 1);
        }
        Map<String, Object> info = expInfo(me);
        info.put("delta", delta);
        info.put("action", action);
        info.put("text", reward.getOrDefault("text", ""));
        info.put("url", reward.getOrDefault("url", ""));
        Map<String, Object> ext = Json.map("flowerinfo", Json.map("total", account.get("flowers"), "delta", flower),
                "levelinfo", Json.map("level", reward.getOrDefault("level", 1L), "name", "Level " + reward.getOrDefault("level", 1L),
                        "origin", PICTURES + "level.png"),
                "isvip", reward.getOrDefault("isvip", false), "isshowvip", reward.getOrDefault("isshowvip", false),
                "vippromotetext", reward.getOrDefault("vippromotetext", ""));
        if (reward.get("commodityid") != null) {
            ext.put("commodityinfo", item(commodity(s, ((Number) reward.get("commodityid")).longValue())));
        }
        return Json.map("ent", Json.map("info", info), "ext", ext);
    }

    Map<String, Object> expInfo(long mid) {
        Map<String, Object> account = account(mid);
        return Json.map("total", account.get("total"), "remain", account.get("remain"));
    }

    boolean owns(long mid, long id) {
        return accounts.containsKey(mid) && ((List<?>) account(mid).get("owned")).contains(id);
    }

    static boolean hasPiece(Map<String, Object> account, long id, long number) {
        for (Object p : (List<?>) account.get("pieces")) {
            Map<?, ?> piece = (Map<?, ?>) p;
            if (((Number) piece.get("commodityid")).longValue() == id && ((Number) piece.get("number")).longValue() == number) return true;
        }
        return false;
    }

    /** How many of the topic's commodities (0: of all) the owner has. */
    long owned(long owner, long topicId) {
        long n = 0;
        for (Map<String, Object> c : commodities(server, topicId)) {
            if (owns(owner, ((Number) c.get("commodityid")).longValue())) n++;
        }
        return n;
    }

    static List<Map<String, Object>> commodities(AppServer s, long topicId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : s.list("commodities")) {
            if (topicId == 0 || ((Number) c.get("topicid")).longValue() == topicId) list.add(c);
        }
        return list;
    }

    static Map<String, Object> commodity(AppServer s, long id) {
        for (Map<String, Object> c : s.list("commodities")) {
            if (((Number) c.get("commodityid")).longValue() == id) return c;
        }
        return null;
    }

    /** The commodity as the app reads it: the seed's entry, its "extras", pictures and its count of buyers. */
    @SuppressWarnings("unchecked")
    Map<String, Object> item(Map<String, Object> c) {
        long id = ((Number) c.get("commodityid")).longValue();
        Map<String, Object> item = new LinkedHashMap<>(c);
        item.put("rawprice", c.get("price"));
        item.put("delta", c.get("price"));
        item.putAll((Map<String, Object>) ((Map<String, Object>) shop(server).get("extras")).getOrDefault(String.valueOf(id), Map.of()));
        item.put("pictureon", Json.map("tiny", PICTURES + id + "_on.png"));
        item.put("pictureoff", Json.map("tiny", PICTURES + id + "_off.png"));
        item.put("shareurl", "https://h5.kidsapp.example/commodity/" + id);
        long count = 0;
        for (Map<String, Object> sell : sells) if (((Number) sell.get("commodityid")).longValue() == id) count++;
        item.put("sellcount", count);
        return item;
    }

    /** The owner's part of a commodity list page: owned ids, shells, pieces and types. */
    @SuppressWarnings("unchecked")
    Map<String, Object> listExtra(AppServer s, long owner, List<Object> page) {
        load(s);
        List<Object> owned = new ArrayList<>(), pieces = new ArrayList<>(), types = new ArrayList<>();
        for (Object o : page) {
            Map<String, Object> item = (Map<String, Object>) o;
            long id = ((Number) item.get("commodityid")).longValue();
            if (owns(owner, id)) owned.add(Json.map("commodityid", id));
            if (accounts.containsKey(owner)) {
                for (Object p : (List<Object>) account(owner).get("pieces")) {
                    if (((Number) ((Map<String, Object>) p).get("commodityid")).longValue() == id) pieces.add(p);
                }
            }
            types.add(Json.map("commodityid", id, "commoditytype", item.getOrDefault("commoditytype", 0L)));
        }
        return Json.map("sells", owned, "expinfo", expInfo(owner), "pieces", pieces, "commoditytype", types,
                "sellcn", owned(owner, 0), "totalcn", (long) commodities(s, 0).size());
    }

    List<Object> items(AppServer s, List<Object> page) {
        load(s);
        List<Object> items = new ArrayList<>();
        for (Object c : page) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) c;
            items.add(item(m));
        }
        return items;
    }

    /** A poster: a frame of the colour round a clear window, where the photo shows through. */
    static byte[] frame(int argb) {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 80; y++) for (int x = 0; x < 60; x++) {
            if (x < 8 || x >= 52 || y < 8 || y >= 60) image.setRGB(x, y, argb);
        }
        return AppServer.png(image);
    }

    static byte[] png(int argb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) image.setRGB(x, y, argb);
        return AppServer.png(image);
    }
}
