/*
 * Computes a message digest of a byte array with a named java.security algorithm, and lists
 * algorithm names in a nested enum.
 */
package com.valmeza.intention.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 消息摘要算法
 */
public class HashUtils {
    public static byte[] digest(String hashAlgorithm, byte[] data) throws NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException for a name the platform does not provide; a
        // fresh MessageDigest is created per call, so calls share no state.
        MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
        digest.reset();
        digest.update(data);
        return digest.digest();
    }
    public static enum HashAlgorithm {
        MD5,
        SHA1,
        SHA224,
        SHA256,
        SHA384,
        SHA512;

        public String getAlgorithm() {
            return this.toString();
        }
    }
}
