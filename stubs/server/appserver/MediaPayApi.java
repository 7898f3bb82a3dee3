// Stand-in for the app server's payment, app-update and share-info calls (deposit orders and their
// status, the version check with its APK download, the share texts). Plain JDK code written from the
// app's callers; not the real server. Orders are never paid here: a payment app would have to report
// the payment, and none does.
package appserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaPayApi implements AppServer.Part {
    /** The newest published version of each product (package + "_android"), over the seed's. */
    private static final Map<String, Map<String, Object>> published = new ConcurrentHashMap<>();
    /** Orders by id: the posted request, with "paid" false. */
    public static final Map<Long, Map<String, Object>> orders = new ConcurrentHashMap<>();
    private static long nextOrder = 1000;

    /** Publishes a version of a product with its update action ("alert", "alertone", "force", "redone"); a null version: the seed's again. */
    public static void publish(String product, String ver, String action) {
        if (ver == null) published.remove(product);
        else published.put(product, Json.map("ver", ver, "action", action, "detail", "Version " + ver));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object api(AppServer server, String host, String path, Map<String, Object> req) throws AppServer.ApiError {
        switch (path) {
            case "/order/requiredepositorder": {
                long id;
                synchronized (MediaPayApi.class) {
                    id = ++nextOrder;
                }
                Map<String, Object> order = new ConcurrentHashMap<>(req);
                order.put("paid", false);
                orders.put(id, order);
                long method = AppServer.number(req, "pay_method");
                String para;
                if (method == 8 || method == 5) {
                    // the QR pay methods: para_str is the URL of the order's QR picture
                    String file = "qr/" + id + ".png";
                    server.files.put(file, picture(id));
                    para = "https://" + host + "/files/" + file;
                } else if (method == 2) {
                    para = Json.write(Json.map("appid", "wx-stand-in", "partnerid", "stand-in", "prepayid", "prepay" + id,
                            "packagvalue", "Sign=WXPay", "noncestr", server.token(), "timestamp",
                            String.valueOf(System.currentTimeMillis() / 1000), "sign", AppServer.md5("prepay" + id)));
                } else {
                    para = "out_trade_no=\"" + id + "\"&total_fee=\"" + req.get("amount") + "\"&subject=\"deposit\"";
                }
                return Json.map("order_id", id, "para_str", para);
            }
            case "/order/checkdepositorder": {
                Map<String, Object> order = orders.get(AppServer.number(req, "order_id"));
                if (order == null) return Json.map("s_code", -1L, "message", "no such order");
                return Boolean.TRUE.equals(order.get("paid")) ? Json.map("s_code", 1L, "message", "paid")
                        : Json.map("s_code", 0L, "message", "unpaid");
            }
            case "/appconfig/version_check": {
                String product = String.valueOf(req.get("product"));
                Map<String, Object> latest = published.getOrDefault(product,
                        (Map<String, Object>) ((Map<String, Object>) server.seed.get("app_versions")).get(product));
                if (latest == null || compare(String.valueOf(latest.get("ver")), String.valueOf(req.get("ver"))) <= 0) {
                    return Json.map("update", false);
                }
                String action = String.valueOf(latest.get("action"));
                if ("force".equals(action) && !Boolean.TRUE.equals(req.get("supportforce"))) action = "alert";
                String file = "apk/" + product + "_" + latest.get("ver") + ".apk";
                server.files.putIfAbsent(file, ("apk " + product + " " + latest.get("ver")).getBytes(StandardCharsets.UTF_8));
                return Json.map("update", true, "ver", latest.get("ver"), "detail", latest.get("detail"),
                        "link", "https://" + host + "/files/" + file, "action", action);
            }
            case "/wechat/wechatcourse/shareinfo/get":
                return Json.map("ent", Json.map("items", server.seed.get("share_infos")));
            default:
                return null;
        }
    }

    /** Dotted version compare; a part that is not a number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The order's QR picture: its id's bits as black and white cells. */
    private static byte[] picture(long id) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.BLACK);
        for (int bit = 0; bit < 64; bit++) {
            if ((id >> bit & 1) != 0) g.fillRect(bit % 8 * 8, bit / 8 * 8, 8, 8);
        }
        g.dispose();
        return AppServer.png(image);
    }
}
