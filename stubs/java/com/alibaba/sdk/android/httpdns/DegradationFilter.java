// Stand-in for the Aliyun HTTPDNS Android SDK; this is not the vendor's code.
package com.alibaba.sdk.android.httpdns;

/** Tells the service which hosts must not be answered by HTTPDNS (the caller falls back to system DNS). */
public interface DegradationFilter {
    boolean shouldDegradeHttpDNS(String host);
}
