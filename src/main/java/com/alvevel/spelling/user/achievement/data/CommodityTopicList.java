/*
 * Builds a paged API request that lists the commodity topics of one owner by overriding hooks of
 * ApiRequest. writeOffset adds the owner id to the request body after the base offset fields. Each
 * returned item becomes a TopicInfo. parseExtra reads the response's experience block and the sold
 * and total counts, which the getters then expose.
 */
package com.alvevel.spelling.user.achievement.data;

import org.json.JSONObject;

import com.alvevel.spelling.util.request.ApiRequest;

public class CommodityTopicList extends ApiRequest {
    private ExpInfo expInfo = new ExpInfo();
    private int sellCn;
    private int totalCn;
    private long topicOwner;

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseTopic(jsonObject);
    }

    @Override
    protected String getApiPath() {
        return "/wechat/wechatcourse/honor/commodity/topic/list";
    }

    public CommodityTopicList(long topicOwner) {
        this.topicOwner = topicOwner;
    }

    protected TopicInfo parseTopic(JSONObject jsonObject) {
        TopicInfo topicInfo = new TopicInfo();
        topicInfo.parseJson(jsonObject);
        return topicInfo;
    }

    @Override
    protected void writeOffset(JSONObject jsonObject) {
        try {
            // The base offset fields are written first, then "owner" is added to the same object.
            super.writeOffset(jsonObject);
            jsonObject.put("owner", topicOwner);
        } catch (Throwable thrown) {
            // rethrowUnchecked itself throws the original throwable, so this throw is never
            // reached; it only satisfies Java's flow rules for a method returning void.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    protected void parseExtra(JSONObject jsonObject) {
        super.parseExtra(jsonObject);

        JSONObject expObject = jsonObject.optJSONObject("expinfo");
        // ExpInfo.parseJson ignores null, so a response without "expinfo" leaves the earlier
        // experience values in place.
        expInfo.parseJson(expObject);

        // optInt yields 0 when a count key is missing or not numeric.
        sellCn = jsonObject.optInt("sellcn");
        totalCn = jsonObject.optInt("totalcn");
    }

    public ExpInfo getExpInfo() {
        return expInfo;
    }

    public int getSellCn() {
        return sellCn;
    }

    public int getTotalCn() {
        return totalCn;
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to a type parameter is erased and unchecked, so a checked exception leaves here
        // unwrapped without callers declaring it.
        throw (T) thrown;
    }
}
