package com.obvalia.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests for request keys, stored passwords and cache file names.
 */
public class CryptoUtils {

    /**
     * The form in which a password is sent and stored: the hex MD5 of the plain text.
     */
    public static String encryptPassword(String password) {
        return md5(password == null ? "" : password);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
    /**
     * A phone number as the account screens accept it: 5 to 20 digits, without the area code.
     */
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && phone.matches("\\d{5,20}");
    }

    /**
     * A password of 6 to 20 visible ASCII characters (letters, digits and symbols, no spaces).
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("[\\x21-\\x7E]{6,20}");
    }

    /**
     * Length in bytes of text in the named charset (a GBK length counts a Chinese character as 2).
     */
    public static int byteLength(String text, String charsetName) {
        return text.getBytes(Charset.forName(charsetName)).length;
    }
}
