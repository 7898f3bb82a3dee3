// Stand-in for the account area of the app's HTTP server (SMS codes with their picture captcha,
// register, password reset and change, avatar, auth-code and third-party login, WeChat bind) and
// for the WeChat open platform's web API that the app calls (token, ticket, code-for-token) and
// that the WeChat SDK's QR login calls (the QR picture, the long poll of its state). Plain
// JDK code written from the app's callers; it is not the real server. State lives in memory.
package appserver;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountApi implements AppServer.Part {
    /** Picture captchas not yet answered: id to the digits the picture shows. */
    static final Map<Long, String> captchas = new ConcurrentHashMap<>();
    /** SMS codes sent so far for each "area phone vtype": past the first, a captcha is asked. */
    final Map<String, Integer> codesSent = new ConcurrentHashMap<>();
    /** Codes a login through WeChat (or its QR) hands back: code to the WeChat user's openid. */
    final Map<String, String> wechatCodes = new ConcurrentHashMap<>();
    /** Access tokens the WeChat API gave out: token to openid. */
    final Map<String, String> wechatTokens = new ConcurrentHashMap<>();
    /** Accounts bound to an open platform: "opentype openid" to mid. */
    final Map<String, Long> openIds = new ConcurrentHashMap<>();
    /** Reading-app auth codes not yet used: code to the reading-app user id. */
    final Map<String, String> readingCodes = new ConcurrentHashMap<>();
    /** Access tokens the WeChat API gave the app itself (for its SDK ticket). */
    final java.util.Set<String> appTokens = ConcurrentHashMap.newKeySet();
    /** WeChat QR logins shown: uuid to "" until a phone scans and confirms it, then to the code it hands back. */
    final Map<String, String> qrLogins = new ConcurrentHashMap<>();
    /** The uuid of the QR shown last. */
    private volatile String lastQr;
    /** Draws the SMS codes and captcha digits: from the seed's code_seed, so a run's codes repeat with its script. */
    private java.util.Random codes;
    private long nextCaptcha = 1;
    private boolean seeded;

    /** The digits the picture captcha of this id shows, as a person reads them off the screen. */
    public static String captcha(long id) {
        return captchas.get(id);
    }

    @SuppressWarnings("unchecked")
    private synchronized void seed(AppServer s) {
        if (seeded) return;
        Map<String, Object> account = (Map<String, Object>) s.seed.get("account");
        codes = new java.util.Random(((Number) account.get("code_seed")).longValue());
        ((Map<String, String>) account.get("wechat_codes")).forEach(wechatCodes::put);
        ((Map<String, String>) account.get("reading_codes")).forEach(readingCodes::put);
        ((Map<String, Object>) account.get("open_ids")).forEach((k, v) -> openIds.put(k, ((Number) v).longValue()));
        seeded = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object api(AppServer s, String host, String path, Map<String, Object> req) throws AppServer.ApiError {
        seed(s);
        switch (path) {
            case "/account/register": {
                if (!s.checkCode(req)) throw new AppServer.ApiError(-4, "wrong verification code");
                if (byPhone(s, req) != null) throw new AppServer.ApiError(-5, "this phone number is already registered");
                Map<String, Object> user = s.users.get(req.containsKey("mid") ? AppServer.number(req, "mid") : 0L);
                // A guest becomes the registered account; anyone else gets a new one.
                if (user == null || !Boolean.TRUE.equals(user.get("guest"))) user = s.newUser(false);
                user.put("guest", false);
                user.put("area", String.valueOf(req.get("area")));
                user.put("phone", String.valueOf(req.get("phone")));
                user.put("pw", req.get("pw"));
                user.put("token", s.token());
                Map<String, Object> info = (Map<String, Object>) user.get("member_info");
                info.put("name", req.get("name"));
                if (req.containsKey("gender")) info.put("gender", req.get("gender"));
                if (req.containsKey("birthday")) info.put("birthday", req.get("birthday"));
                s.smsCodes.remove(req.get("area") + " " + req.get("phone"));
                return s.session(user);
            }
            case "/account/reset_password": {
                if (!s.checkCode(req)) throw new AppServer.ApiError(-4, "wrong verification code");
                Map<String, Object> user = byPhone(s, req);
                if (user == null) throw new AppServer.ApiError(-2, "no account with this phone number");
                user.put("pw", req.get("pw"));
                user.put("token", s.token());
                s.smsCodes.remove(req.get("area") + " " + req.get("phone"));
                return s.session(user);
            }
            case "/account/up_password": {
                Map<String, Object> user = s.byToken(req);
                if (!String.valueOf(user.get("pw")).equals(req.get("old_pw"))) throw new AppServer.ApiError(-2, "wrong password");
                user.put("pw", req.get("pw"));
                return Json.map("pw", user.get("pw"));
            }
            case "/account/set_avatar": {
                // An upload: the stored picture becomes the avatar of the account of the form's token.
                Map<String, Object> user = s.byToken((Map<String, Object>) req.get("json"));
                ((Map<String, Object>) user.get("member_info")).put("avatar", req.get("url"));
                return Json.map("member_info", user.get("member_info"));
            }
            case "/base/account/authcode/login": {
                // A reading-app auth code, used once: its user's account, made on first use.
                String readingUser = readingCodes.remove(String.valueOf(req.get("authcode")));
                if (readingUser == null) throw new AppServer.ApiError(-11, "the authorization has expired, please try again");
                return openSession(s, "reading " + readingUser);
            }
            case "/account/thirdparty": {
                String openId = String.valueOf(req.get("openid"));
                if (AppServer.number(req, "opentype") == 1 && !openId.equals(wechatTokens.get(String.valueOf(req.get("access_token"))))) {
                    throw new AppServer.ApiError(-11, "WeChat authorization failed");
                }
                return openSession(s, AppServer.number(req, "opentype") + " " + openId);
            }
            case "/account/wechat/bind": {
                Map<String, Object> user = s.byToken(req);
                String openId = String.valueOf(req.get("openid"));
                if (!openId.equals(wechatTokens.get(String.valueOf(req.get("access_token"))))) {
                    throw new AppServer.ApiError(-11, "WeChat authorization failed");
                }
                Long bound = openIds.get("1 " + openId);
                if (bound != null && bound != AppServer.number(user, "mid")) {
                    throw new AppServer.ApiError(-6, "this WeChat is bound to another account");
                }
                openIds.put("1 " + openId, AppServer.number(user, "mid"));
                System.out.println("wechat bind: " + openId + " to account " + AppServer.number(user, "mid"));
                return Json.map();
            }
            // The WeChat open platform's web API, answered in this server's envelope as the app reads it.
            case "/sns/oauth2/access_token": {
                String openId = wechatCodes.remove(String.valueOf(req.get("code")));
                if (openId == null) throw new AppServer.ApiError(40029, "invalid code");
                String token = s.token();
                wechatTokens.put(token, openId);
                return Json.map("access_token", token, "openid", openId, "expires_in", 7200L);
            }
            case "/cgi-bin/token": {
                String token = s.token();
                appTokens.add(token);
                return Json.map("access_token", token, "expires_in", 7200L);
            }
            case "/cgi-bin/ticket/getticket":
                if (!appTokens.contains(String.valueOf(req.get("access_token")))) throw new AppServer.ApiError(40001, "invalid credential");
                return Json.map("ticket", s.token(), "expires_in", 7200L);
            default:
                return null;
        }
    }

    private static AccountApi of(AppServer s) {
        for (AppServer.Part p : s.parts) if (p instanceof AccountApi) return (AccountApi) p;
        return null;
    }

    /**
     * WeChat's QR login as its SDK calls it, answered in bare JSON: /connect/sdk/qrconnect shows a new
     * QR (a picture of its uuid); /connect/l/qrconnect is the long poll of its state: 405 with the
     * code once a phone confirmed it, else 408 (keep polling) after a second, 402 for an unknown uuid.
     */
    static Object qrConnect(AppServer s, String path, String uuid) throws InterruptedException {
        AccountApi me = of(s);
        if (path.equals("/connect/sdk/qrconnect")) {
            String id = s.token();
            me.qrLogins.put(id, "");
            me.lastQr = id;
            return Json.map("errcode", 0L, "uuid", id, "appname", "Spelling",
                    "qrcode", Json.map("qrcodebase64", java.util.Base64.getEncoder().encodeToString(qrPicture(id))));
        }
        for (int i = 0; i < 10 && "".equals(me.qrLogins.get(uuid)); i++) Thread.sleep(100);
        String code = me.qrLogins.get(uuid);
        if (code == null) return Json.map("wx_errcode", 402L);
        return code.isEmpty() ? Json.map("wx_errcode", 408L) : Json.map("wx_errcode", 405L, "wx_code", code);
    }

    /**
     * Another phone's WeChat scans the QR shown last and its user (the seed's account.qr_scanner)
     * confirms: the QR's poll hands over a code that WeChat's code-for-token takes for that user.
     */
    @SuppressWarnings("unchecked")
    public static String scanQr(AppServer s) {
        AccountApi me = of(s);
        me.seed(s);
        if (me.lastQr == null) throw new IllegalStateException("no QR shown");
        String code = "wx-qr-" + s.token();
        me.wechatCodes.put(code, String.valueOf(((Map<String, Object>) s.seed.get("account")).get("qr_scanner")));
        me.qrLogins.put(me.lastQr, code);
        return code;
    }

    /** The phone's WeChat authorizes a login or bind: a new code for a new WeChat identity, as code-for-token takes it. */
    public static String authorize(AppServer s) {
        AccountApi me = of(s);
        me.seed(s);
        String code = "wx-code-" + s.token();
        me.wechatCodes.put(code, "wx-open-" + s.token());
        return code;
    }

    /** The uuid's digest as a grid of dark and light squares, as a PNG. */
    static byte[] qrPicture(String uuid) {
        byte[] bits = AppServer.digest(uuid.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        int cell = 8, n = 11;
        BufferedImage img = new BufferedImage(n * cell, n * cell, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < n * n; i++) {
            boolean dark = (bits[(i / 8) % bits.length] >> (i % 8) & 1) == 1;
            for (int y = 0; y < cell; y++) {
                for (int x = 0; x < cell; x++) img.setRGB((i % n) * cell + x, (i / n) * cell + y, dark ? 0x222222 : 0xffffff);
            }
        }
        return AppServer.png(img);
    }

    /** The account bound to an open identity, a new one (with no phone) on its first login. */
    private Object openSession(AppServer s, String identity) {
        Long mid = openIds.get(identity);
        Map<String, Object> user = mid == null ? null : s.users.get(mid);
        if (user == null) {
            user = s.newUser(false);
            openIds.put(identity, (Long) user.get("mid"));
        }
        user.put("token", s.token());
        return s.session(user);
    }

    private static Map<String, Object> byPhone(AppServer s, Map<String, Object> req) {
        for (Map<String, Object> user : s.users.values()) {
            if (String.valueOf(req.get("phone")).equals(user.get("phone"))
                    && String.valueOf(req.get("area")).equals(user.get("area"))) {
                return user;
            }
        }
        return null;
    }

    /**
     * /base/account/vcode/get: the first code for a phone and purpose is sent at once; a later one
     * only with the answer to a picture captcha (status 1 asks for it, with a new picture).
     */
    static Object sendCode(AppServer s, Map<String, Object> req) throws AppServer.ApiError {
        AccountApi me = of(s);
        me.seed(s);
        String key = req.get("area") + " " + req.get("phone") + " " + req.get("vtype");
        int sent = me.codesSent.getOrDefault(key, 0);
        if (sent > 0) {
            String answer = req.containsKey("captchaid") ? captchas.remove(AppServer.number(req, "captchaid")) : null;
            if (answer == null || !answer.equals(String.valueOf(req.get("captchacode")))) {
                long id;
                synchronized (me) {
                    id = me.nextCaptcha++;
                }
                String digits = String.valueOf(1000 + me.codes.nextInt(9000));
                captchas.put(id, digits);
                s.files.put("captcha/" + id + ".png", picture(digits));
                return Json.map("ent", Json.map("status", 1L, "captchaid", id,
                        "captchaurl", "https://api.host.example/files/captcha/" + id + ".png"));
            }
        }
        me.codesSent.put(key, sent + 1);
        String code = String.valueOf(100000 + me.codes.nextInt(900000));
        s.smsCodes.put(req.get("area") + " " + req.get("phone"), code);
        // the text message as the phone shows it
        System.out.println("sms to +" + req.get("area") + " " + req.get("phone") + ": your verification code is " + code);
        return Json.map("ent", Json.map("status", 0L));
    }

    /** The digits drawn as seven-segment figures, dark on light, as a PNG. */
    static byte[] picture(String digits) {
        // segments a..g of each digit
        String[] lit = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        int w = 24, h = 40, pad = 6;
        BufferedImage img = new BufferedImage(pad + digits.length() * (w + pad), h + 2 * pad, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(java.awt.Color.DARK_GRAY);
        for (int i = 0; i < digits.length(); i++) {
            int x = pad + i * (w + pad), y = pad, t = 4, m = h / 2;
            for (char seg : lit[digits.charAt(i) - '0'].toCharArray()) {
                switch (seg) {
                    case 'a': g.fillRect(x, y, w, t); break;
                    case 'b': g.fillRect(x + w - t, y, t, m); break;
                    case 'c': g.fillRect(x + w - t, y + m, t, m); break;
                    case 'd': g.fillRect(x, y + h - t, w, t); break;
                    case 'e': g.fillRect(x, y + m, t, m); break;
                    case 'f': g.fillRect(x, y, t, m); break;
                    default: g.fillRect(x, y + m - t / 2, w, t);
                }
            }
        }
        g.dispose();
        return AppServer.png(img);
    }
}
