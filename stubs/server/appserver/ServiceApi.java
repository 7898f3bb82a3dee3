// Stand-in for the app server's background services: the hotfix config, the device report, A/B
// cases, and the files of the image host and of the online config's resources. Plain JDK code
// written from the app's callers; it is not the real server.
package appserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the seed's "images" (base64) and "resources" (texts, each also named with its URL and MD5
 * in the online config's "resource") as files; a hotfix patch is offered to a product with
 * {@link #offerHotfix} (the seed offers none); device reports go to the server's statistics.
 */
public final class ServiceApi implements AppServer.Part {
    /** Product to the hotfix offered to it: hotfixid, detail, link, md5. */
    final Map<String, Map<String, Object>> hotfixes = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    ServiceApi(AppServer server) {
        Map<String, Object> images = (Map<String, Object>) server.seed.getOrDefault("images", Map.of());
        images.forEach((id, data) -> server.files.put(id, Base64.getDecoder().decode((String) data)));
        Map<String, Object> resource = (Map<String, Object>) ((Map<String, Object>) server.seed.get("online_config")).get("resource");
        Map<String, Object> texts = (Map<String, Object>) server.seed.getOrDefault("resources", Map.of());
        texts.forEach((name, text) -> {
            byte[] data = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
            server.files.put("res/" + name + ".txt", data);
            resource.put(name, Json.map("url", "https://res.kidsapp.example/files/res/" + name + ".txt",
                    "md5", AppServer.toHex(AppServer.digest(data))));
        });
    }

    /** Offers a patch (stored as a file of the stand-in) to the product; returns its link. */
    public static String offerHotfix(AppServer server, String product, long hotfixId, byte[] patch) {
        String id = "hotfix/" + hotfixId + ".apk";
        server.files.put(id, patch);
        String link = "https://upload.kidsapp.example/files/" + id;
        for (AppServer.Part part : server.parts) {
            if (part instanceof ServiceApi) {
                ((ServiceApi) part).hotfixes.put(product, Json.map("hotfixid", hotfixId, "detail", "patch " + hotfixId,
                        "link", link, "md5", AppServer.toHex(AppServer.digest(patch))));
            }
        }
        return link;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object api(AppServer server, String host, String path, Map<String, Object> req) throws AppServer.ApiError {
        switch (path) {
            case "/base/app/hotfix/config": {
                // The patch offered to the product, if any; none: ishotfix false.
                Map<String, Object> hotfix = hotfixes.get(String.valueOf(req.get("product")));
                if (hotfix == null) return Json.map("ent", Json.map("ishotfix", false));
                Map<String, Object> ent = Json.map("ishotfix", true);
                ent.putAll(hotfix);
                return Json.map("ent", ent);
            }
            case "/stat/report_device_info":
                server.statistics.add(req);
                return Json.map();
            case "/base/abtest/picturebook/common/list": {
                // The seeded strategy of each asked case the seed knows.
                Map<String, Object> cases = (Map<String, Object>) server.seed.getOrDefault("abtest_cases", Map.of());
                List<Object> infos = new ArrayList<>();
                for (Object c : (List<Object>) req.getOrDefault("caseusers", List.of())) {
                    Object name = ((Map<String, Object>) c).get("casename");
                    if (cases.containsKey(name)) infos.add(Json.map("casename", name, "strategy", cases.get(name)));
                }
                return Json.map("ent", Json.map("infos", infos));
            }
            default:
                return null;
        }
    }
}
