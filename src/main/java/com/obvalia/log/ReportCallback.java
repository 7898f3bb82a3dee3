/*
 * Two callbacks, each given an event's name, id and event name.
 */
package com.obvalia.log;

/**
 * 上报事件
 */
public interface ReportCallback {

    void onSend(String name, String eventId, String eventName);

    void onSendFailed(String name, String eventId, String eventName);
}
