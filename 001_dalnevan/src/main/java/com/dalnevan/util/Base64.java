package com.dalnevan.util;

/**
 * Base64 decoding of the licence file's signature and of the embedded public keys. It hands the
 * work to {@link java.util.Base64} and must not touch LicenceHelper or LogFactory, since
 * LicenceHelper's static block calls it.
 */
public final class Base64 {

    /**
     * Private constructor.
     */
    private Base64() {
        // Holds only static methods and is never instantiated.
    }

    /**
     * @param in the Base64 characters, standard alphabet with padding
     * @return the decoded bytes
     * @throws IllegalArgumentException if the characters are not valid Base64
     */
    public static byte[] decode(char[] in) {
        return java.util.Base64.getDecoder().decode(new String(in));
    }
}
