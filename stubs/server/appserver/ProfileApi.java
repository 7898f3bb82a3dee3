// Stand-in for the app server's profile area: the child's profile (read and set), the My tab's
// course, header and entries, account log-off (check and log-off), the profile and learning stats
// of a user. Plain JDK code written from the app's callers; it is not the real server. Profile
// fields live in the account's member_info (gender 1 boy, 2 girl, 0 unset; birthday in seconds);
// the rest comes from the seed's "profile" block.
package appserver;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ProfileApi implements AppServer.Part {

    @Override
    @SuppressWarnings("unchecked")
    public Object api(AppServer server, String host, String path, Map<String, Object> req) throws AppServer.ApiError {
        Map<String, Object> seed = (Map<String, Object>) server.seed.get("profile");
        Map<String, Object> course = (Map<String, Object>) seed.get("course");
        switch (path) {
            case "/wechat/wechatcourse/child/profile/get":
                return Json.map("ent", kid(server.byToken(req)));
            case "/wechat/wechatcourse/child/profile/set": {
                // One field a call: name, sex (0 boy, 1 girl), birth (seconds) or avatar (an uploaded file's URL).
                Map<String, Object> user = server.byToken(req);
                Map<String, Object> info = (Map<String, Object>) user.get("member_info");
                if (req.containsKey("name")) {
                    String name = String.valueOf(req.get("name")).trim();
                    if (name.isEmpty()) throw new AppServer.ApiError(-3, "empty name");
                    info.put("name", name);
                }
                if (req.containsKey("sex")) info.put("gender", AppServer.number(req, "sex") + 1);
                if (req.containsKey("birth")) info.put("birthday", AppServer.number(req, "birth"));
                if (req.containsKey("avatar")) info.put("avatar", String.valueOf(req.get("avatar")));
                return Json.map("ent", kid(user));
            }
            case "/wechat/wechatcourse/defult/courseid/get":
                server.byToken(req);
                return Json.map("ent", Json.map("courseid", course.get("courseid")));
            case "/wechat/wechatcourse/user/self/info": {
                Map<String, Object> user = server.byToken(req);
                Map<String, Object> info = (Map<String, Object>) user.get("member_info");
                Object shells = ((Map<String, Object>) seed.get("shells")).getOrDefault(String.valueOf(user.get("mid")), 0L);
                return Json.map("ent", Json.map("nickname", info.get("name"), "avatar", info.get("avatar"),
                        "total", String.valueOf(shells), "age", age(info), "seturl", "", "tag", ""));
            }
            case "/wechat/wechatcourse/mine/display/status": {
                server.byToken(req);
                courseOf(course, req);
                Map<String, Object> display = (Map<String, Object>) seed.get("mine_display");
                return Json.map("ent", display.get("status"), "ext", display.get("urls"));
            }
            case "/wechat/wechatcourse/course/get":
                courseOf(course, req);
                return Json.map("ent", Json.map("info", Json.map("courseid", course.get("courseid"),
                        "helpdesc", course.get("helpdesc"), "refunddesc", course.get("refunddesc"))));
            case "/baseapi/base/account/logoff/check": {
                List<Object> reasons = reasons(seed, server.byToken(req));
                return Json.map("ent", Json.map("pass", reasons.isEmpty(), "reasons", reasons));
            }
            case "/baseapi/base/account/logoff": {
                // The account goes (its token with it) unless a reason holds it.
                Map<String, Object> user = server.byToken(req);
                boolean pass = reasons(seed, user).isEmpty();
                if (pass) server.users.remove(AppServer.number(user, "mid"));
                return Json.map("ent", Json.map("pass", pass));
            }
            case "/profile/picturebook/get": {
                long id = AppServer.number(req, "userid");
                if (!server.users.containsKey(id)) throw new AppServer.ApiError(-5, "no such user");
                List<Object> groups = new ArrayList<>();
                for (Map<String, Object> group : server.imGroups.values()) {
                    if (AppServer.members(group).contains(id)) groups.add(group.get("info"));
                }
                Map<String, Object> stats = stats(seed, id);
                return Json.map("ent", Json.map("userinfo", server.profile(id), "userlevel", stats.getOrDefault("userlevel", 0L),
                        "scoredays", stats.getOrDefault("daycount", 0L)), "ext", Json.map("groups", groups));
            }
            case "/ugc/picturebook/user/learn/get": {
                long owner = AppServer.number(req, "owner");
                if (!server.users.containsKey(owner)) throw new AppServer.ApiError(-5, "no such user");
                Map<String, Object> stats = new java.util.LinkedHashMap<>(stats(seed, owner));
                stats.put("uid", owner);
                return Json.map("ent", Json.map("info", stats), "ext", Json.map("user", server.profile(owner),
                        "vipinfo", Json.map("uid", owner, "cate", 0L)));
            }
            default:
                return null;
        }
    }

    /** The child profile the app reads (KidInfo): sex 0 boy, 1 girl, absent when unset. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> kid(Map<String, Object> user) throws AppServer.ApiError {
        Map<String, Object> info = (Map<String, Object>) user.get("member_info");
        Map<String, Object> kid = Json.map("name", info.get("name"), "avatar", info.get("avatar"),
                "childbirth", info.getOrDefault("birthday", 0L), "age", age(info));
        long gender = info.get("gender") == null ? 0 : AppServer.number(info, "gender");
        if (gender > 0) kid.put("sex", gender - 1);
        return kid;
    }

    /** Whole years since the birthday (seconds), as "6岁"; "" when unset. */
    static String age(Map<String, Object> info) throws AppServer.ApiError {
        long birth = info.get("birthday") == null ? 0 : AppServer.number(info, "birthday");
        if (birth <= 0) return "";
        LocalDate born = LocalDate.ofEpochDay(Math.floorDiv(birth, 86400L));
        return Period.between(born, LocalDate.now(ZoneOffset.UTC)).getYears() + "岁";
    }

    static void courseOf(Map<String, Object> course, Map<String, Object> req) throws AppServer.ApiError {
        if (AppServer.number(req, "courseid") != AppServer.number(course, "courseid")) {
            throw new AppServer.ApiError(-6, "no such course");
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> reasons(Map<String, Object> seed, Map<String, Object> user) {
        return (List<Object>) ((Map<String, Object>) seed.get("logoff_reasons"))
                .getOrDefault(String.valueOf(user.get("mid")), List.of());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> stats(Map<String, Object> seed, long id) {
        return (Map<String, Object>) ((Map<String, Object>) seed.get("learn_stats")).getOrDefault(String.valueOf(id), Json.map());
    }
}
