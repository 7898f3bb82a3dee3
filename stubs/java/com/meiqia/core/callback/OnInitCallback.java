// Stand-in for the Meiqia customer-service SDK (not served by any registry); not the vendor's code.
package com.meiqia.core.callback;

/** The answer to starting the customer-service SDK. */
public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
