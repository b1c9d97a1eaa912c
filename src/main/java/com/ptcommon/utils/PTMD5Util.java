/*
 * Hashes a string with MD5 over its UTF-8 bytes and returns the digest as hex. Java requires both
 * MD5 and UTF-8 to be present, so the two checked exceptions are rethrown unchecked and callers
 * need no catch.
 */
package com.ptcommon.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PTMD5Util {

    // The MD5 of the string's UTF-8 bytes, as 32 lowercase hex digits.
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so -1 prints as ff rather than a
                // negative number, and %02x pads 10 to 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
