// Stand-in for the Shanyan (chuanglan) one-click-login SDK; this is not the vendor's code.
package com.chuanglan.shanyan_sdk.e;

/** Keeps the outcome of the last pre-check. */
public class ResultTracker {
    private static final ResultTracker INSTANCE = new ResultTracker();

    private long startTime;
    private long endTime;
    private boolean finished;
    private boolean success;
    private int code;
    private String message;

    public static ResultTracker getInstance() {
        return INSTANCE;
    }

    /** Starts a new check: clears the previous outcome. */
    public synchronized void markStart() {
        startTime = System.currentTimeMillis();
        endTime = 0L;
        finished = false;
        success = false;
        code = 0;
        message = null;
    }

    public void onCheckSuccess(int code, String message) {
        finish(true, code, message);
    }

    public void onCheckFailed(int code, String message) {
        finish(false, code, message);
    }

    private synchronized void finish(boolean success, int code, String message) {
        this.endTime = System.currentTimeMillis();
        this.finished = true;
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized long getEndTime() {
        return endTime;
    }

    /** Whether a success or failure has been reported since the last markStart. */
    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isSuccess() {
        return success;
    }

    public synchronized int getCode() {
        return code;
    }

    public synchronized String getMessage() {
        return message;
    }
}
