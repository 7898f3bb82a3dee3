/*
 * Requests the list of report reasons for a given type, sending it as sType, and turns each entry
 * into a ReportItem. It also keeps which reason the user picked, starting at the first. After
 * parsing, reasons with id 0 are moved to the end while keeping their order.
 */
package com.alvevel.spelling.im.report.model;

import org.json.JSONObject;

import com.alvevel.spelling.util.request.ApiRequest;

import lombok.SneakyThrows;

public class ReportListRequest extends ApiRequest{
    private final int type;
    /**
     * Starts at 0, so the first reason is selected until the user picks another.
     */
    private int selectedIndex = 0;

    public ReportListRequest(@ReportType int type) {
        this.type = type;
    }

    @Override
    protected String getApiPath() {
        return "/im/msg/tipoff/type";
    }

    @Override
    @SneakyThrows
    protected void fillRequestParams(JSONObject jsonObject) {
        super.fillRequestParams(jsonObject);
        jsonObject.put("sType", type);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseReportItem(jsonObject);
    }

    protected ReportItem parseReportItem(JSONObject jsonObject) {
        ReportItem item = new ReportItem();
        item.parseFromJson(jsonObject);
        return item;
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        // items with id 0 are moved to the end of the list
        int remaining = getCount();
        // remaining counts items still to check, so moved items are not checked again; i only
        // moves on past a kept item. E.g. ids [0,3,0,5]: the first 0 moves, giving [3,0,5,0]; 3
        // stays; the next 0 moves, giving [3,5,0,0]; 5 stays, and the loop stops.
        for (int i = 0; remaining > 0; remaining--) {
            if (((ReportItem) getItem(i)).getId() == 0) {
                items.add(items.remove(i));
            } else {
                i++;
            }
        }
    }
}
