package com.ibm.greenhat.quota.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Challenge and answer between the metering client and the metric server: the client sends a
 * fresh nonce, the server signs it, and the client accepts only a signature of its own nonce.
 */
public final class Secure {

    private static final String ALGORITHM = "HmacSHA256";
    private static final byte[] KEY = "com.ibm.greenhat.quota.security".getBytes(StandardCharsets.UTF_8);
    private static final int NONCE_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] nonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    public static byte[] sign(byte[] nonce) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(KEY, ALGORITHM));
            return mac.doFinal(nonce);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isSecure(byte[] nonce, byte[] signed) {
        return MessageDigest.isEqual(sign(nonce), signed);
    }

    private Secure() {
    }
}
