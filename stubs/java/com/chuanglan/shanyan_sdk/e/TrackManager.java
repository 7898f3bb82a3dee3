// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.e;

/** Keeps the last token result or error that was reported; nothing is sent anywhere. */
public class TrackManager {
    private static final TrackManager INSTANCE = new TrackManager();

    private volatile Result lastResult;

    public static TrackManager getInstance() {
        return INSTANCE;
    }

    public void handleResult(String operator, int code, String result, String accessCode,
                             long stepTime, long id, long encryptTime) {
        lastResult = new Result(true, operator, code, result, accessCode, 0, null, null,
                stepTime, id, encryptTime);
    }

    public void handleError(String operator, int code, String message, int type, String innerCode,
                            String innerDesc, long stepTime, long id, long encryptTime) {
        lastResult = new Result(false, operator, code, message, null, type, innerCode, innerDesc,
                stepTime, id, encryptTime);
    }

    /** The last reported result or error, or null if none. */
    public Result getLastResult() {
        return lastResult;
    }

    public static final class Result {
        public final boolean success;
        public final String operator;
        public final int code;
        /** The result (token JSON) on success, the error message otherwise. */
        public final String message;
        public final String accessCode;
        public final int type;
        public final String innerCode;
        public final String innerDesc;
        public final long stepTime;
        public final long id;
        public final long encryptTime;

        Result(boolean success, String operator, int code, String message, String accessCode,
               int type, String innerCode, String innerDesc, long stepTime, long id, long encryptTime) {
            this.success = success;
            this.operator = operator;
            this.code = code;
            this.message = message;
            this.accessCode = accessCode;
            this.type = type;
            this.innerCode = innerCode;
            this.innerDesc = innerDesc;
            this.stepTime = stepTime;
            this.id = id;
            this.encryptTime = encryptTime;
        }
    }
}
