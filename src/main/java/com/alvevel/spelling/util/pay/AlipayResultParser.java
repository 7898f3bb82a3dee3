/*
 * Pulls the resultStatus value out of the part of the result that starts with "resultStatus=". It
 * stays null for an empty input or when no such part exists.
 */
package com.alvevel.spelling.util.pay;

import android.text.TextUtils;

/**
 * Reads the string PayTask.pay returns, "resultStatus={9000};memo={...};result={...}".
 */
public class AlipayResultParser {

    private String resultStatus;

    public AlipayResultParser(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // Parts are split on ";" only.
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus=")) {
                resultStatus = getValue(part, "resultStatus");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        // Takes the text between "resultStatus={" and the last "}", so "resultStatus={9000}" gives
        // "9000".
        return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
