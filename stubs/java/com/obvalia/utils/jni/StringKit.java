// Stand-in for the app's native request signer (a JNI library that can't be had here): it signs
// with the hex MD5 of the request body, which the app-server stand-in checks.
package com.obvalia.utils.jni;

import com.obvalia.utils.CryptoUtils;

public class StringKit {

    public char[] encodeMD5Native(String text) {
        return CryptoUtils.md5(text == null ? "" : text).toCharArray();
    }
}
