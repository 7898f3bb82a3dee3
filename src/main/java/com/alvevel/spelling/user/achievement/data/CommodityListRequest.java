/*
 * Loads one page of a topic's commodity list for a given owner and turns each item into a
 * CommodityInfo. The response extra is read into shared state: bought commodity ids, a
 * per-commodity type table, the piece cache, exp info, and the sell and total counts.
 * buildCommodity then marks an item selected when its id was bought and sets its type from the
 * table, defaulting to 0. The request's key is stamped on every item.
 */
package com.alvevel.spelling.user.achievement.data;

import android.support.v4.util.LongSparseArray;

import java.util.HashSet;

import com.alvevel.spelling.util.request.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommodityListRequest extends ApiRequest {
    private final long ownerUid;
    private final long topicId;
    /**
     * Filled from the extra and never cleared here, so ids from earlier responses of the same
     * request keep counting as bought.
     */
    private final HashSet<Long> boughtCommodityIds = new HashSet<>();
    private final LongSparseArray<Integer> commodityTypes = new LongSparseArray<>();
    private final PieceBitmapCache pieceParser;
    private final ExpInfo expInfo = new ExpInfo();
    private String key;
    private int sellCount;
    private int totalCount;

    public CommodityListRequest(long owner,
                                long topicId, String key, PieceBitmapCache pieceParser) {
        ownerUid = owner;
        this.topicId = topicId;
        this.key = key;
        this.pieceParser = pieceParser;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildCommodity(jsonObject);
    }

    protected CommodityInfo buildCommodity(JSONObject jsonObject){
        CommodityInfo commodity = new CommodityInfo();
        commodity.parse(jsonObject);
        commodity.setSelected(boughtCommodityIds.contains(commodity.getCommodityId()));
        // This replaces the type that parse just read from the item, so an id absent from the
        // table ends up with type 0.
        commodity.setCommodityType(commodityTypes.get(commodity.getCommodityId(), 0));
        commodity.setKey(key);
        return commodity;
    }

    @Override
    protected String getApiPath() {
        return "/wechat/wechatcourse/honor/commodity/list";
    }

    @Override
    protected void writeOffset(JSONObject inDataJson) {
        try {
            super.writeOffset(inDataJson);
            // Owner and topic are added after the base offset fields; a JSONException is dropped,
            // and the body goes out as built so far.
            inDataJson.putOpt("owner", ownerUid);
            inDataJson.putOpt("topicid", topicId);
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void parseExtra(JSONObject jsonExtra) {
        super.parseExtra(jsonExtra);
        JSONArray sells = jsonExtra.optJSONArray("sells");
        if (null != sells) {
            int count = sells.length();
            for (int i = 0; i < count; i++) {
                JSONObject json = sells.optJSONObject(i);
                if (null != json) {
                    long commodityId = json.optLong("commodityid");
                    boughtCommodityIds.add(commodityId);
                }
            }
        }
        JSONObject jsonExpInfo = jsonExtra.optJSONObject("expinfo");
        expInfo.parseJson(jsonExpInfo);

        JSONArray jsonPieces = jsonExtra.optJSONArray("pieces");
        if (null != jsonPieces) {
            int count = jsonPieces.length();
            for (int i = 0; i < count; i++) {
                JSONObject json = jsonPieces.optJSONObject(i);
                if (null != json) {
                    // Each piece object is handed to the cache the caller passed in, so pieces are
                    // stored there and not on this request.
                    pieceParser.updatePieces(json);

                }
            }
        }
        JSONArray jsonTypes = jsonExtra.optJSONArray("commoditytype");
        if (jsonTypes != null ) {
            for (int i = 0; i < jsonTypes.length(); i++){
                JSONObject jsonobj = jsonTypes.optJSONObject(i);
                commodityTypes.append(jsonobj.optLong("commodityid"), jsonobj.optInt("commoditytype"));
            }
        }
        sellCount = jsonExtra.optInt("sellcn");
        totalCount = jsonExtra.optInt("totalcn");
    }

}
