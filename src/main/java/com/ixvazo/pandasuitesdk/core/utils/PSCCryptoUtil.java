package com.ixvazo.pandasuitesdk.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PSCCryptoUtil {
    /**
     * Lower-case hexadecimal MD5 digest of the UTF-8 bytes of value; used for file names, zip uids
     * and publication digests.
     */
    public static String getMD5Hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The mask drops the sign and %02x keeps the leading zero: byte -1 gives "ff", 10
                // gives "0a". The result is always 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
