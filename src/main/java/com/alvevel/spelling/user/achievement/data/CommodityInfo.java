/*
 * Holds one commodity as parsed from the server's JSON and is Serializable. parse reads every
 * field with org.json's opt methods, so missing keys become 0, false, empty strings, or NaN for
 * the poster coordinates. The picture URLs and poster origin are set only when their sub-objects
 * exist, and stay null otherwise. Selection, key and extra type never come from JSON: callers set
 * them, and the list request also overwrites the parsed commodity type.
 */
package com.alvevel.spelling.user.achievement.data;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.util.camera.CameraUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class CommodityInfo implements Serializable{
    private long commodityId;
    private long topicId;           //栏目id
    private int price;
    private int rawPrice;
    private int delta;
    private String name;
    private String description;
    private String pictureOnUrl;
    private String pictureOffUrl;
    private long sellCount;
    private int direction;
    private String route;
    /**
     * Defaults to 0, which matches none of the three type checks.
     */
    private int commodityType = 0;
    private int extraType;
    /**
     * Marks a commodity the user has bought; the list request sets it, parse does not.
     */
    private boolean selected;
    private String key;
    private boolean arEnabled;
    private String arKey;
    private String routeText;       //路由的说明
    private String shareUrl;
    private int posterType;//能否能定制成海报 10：可以 其他：否
    private String posterOrigin;
    private double posterX; // 贴图在海报上的X轴坐标
    private double posterY;
    private String color;   //海报默认颜色
    public long getCommodityId() {
        return commodityId;
    }

    public int getRawPrice() {
        return rawPrice;
    }

    public int getDelta() {
        return delta;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPictureOnUrl() {
        return pictureOnUrl;
    }

    public String getPictureOffUrl() {
        return pictureOffUrl;
    }

    public void setSellCount(long sellCount) {
        this.sellCount = sellCount;
    }

    public long getSellCount() {
        return sellCount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCommodityType(int commodityType) {
        this.commodityType = commodityType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getDirection() {
        return direction;
    }

    public String getArKey() {
        return arKey;
    }

    public String getRoute() {
        return route;
    }

    /**
     * Each type check compares the value set last, which after a list request is the type from the
     * response's commoditytype table, or 0.
     */
    public boolean isCommodityTypeTwo() {
        return commodityType == 2;
    }
    public boolean isCommodityTypeOne(){
        return commodityType == 1;
    }
    public boolean isCommodityTypeThree(){
        return commodityType == 3;
    }
    public long getTopicId() {
        return topicId;
    }

    public String getRouteText() {
        return routeText;
    }

    public void setExtraType(int extraType) {
        this.extraType = extraType;
    }

    public int getExtraType() {
        return extraType;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Returns the origin only when the poster type is 10 and the device reports a camera. Any
     * other type, or no camera, gives an empty string, and type 10 without a poster object gives
     * null.
     */
    public String getPosterOriginUrl() {
        if (posterType == 10 && CameraUtils.hasCameraFeature(AppController.instance().getApplication())) {
            return posterOrigin;
        } else {
            return "";
        }
    }

    public double getPosterX() {
        return posterX;
    }

    public double getPosterY() {
        return posterY;
    }

    public String getColor() {
        return color;
    }

    public void parse(JSONObject json) {
        commodityId = json.optLong("commodityid");
        topicId = json.optLong("topicid");
        price = json.optInt("price");
        commodityType = json.optInt("commoditytype");
        rawPrice = json.optInt("rawprice");
        delta = json.optInt("delta");
        name = json.optString("name");
        description = json.optString("description");

        JSONObject imageUrl = json.optJSONObject("pictureon");
        if (null != imageUrl) {
            // Only the tiny size of each picture is kept.
            pictureOnUrl = imageUrl.optString("tiny");
        }
        imageUrl = json.optJSONObject("pictureoff");
        if (null != imageUrl) {
            pictureOffUrl = imageUrl.optString("tiny");
        }
        sellCount = json.optLong("sellcount");
        direction = json.optInt("direction");
        route = json.optString("route");
        arKey = json.optString("keyar");
        arEnabled = json.optBoolean("isopenar");
        routeText = json.optString("routetext");
        shareUrl = json.optString("shareurl");
        posterType = json.optInt("useposter");
        JSONObject posterJson = json.optJSONObject("poster");
        if (posterJson != null) {
            posterOrigin = posterJson.optString("origin");
        }
        // optDouble yields NaN, not 0, when the key is missing.
        posterX = json.optDouble("posterx");
        posterY = json.optDouble("postery");
        color = json.optString("color");
    }

}
