/*
 * Decodes Base64-encoded bytes; fromBase64 delegates to the java.util.Base64 basic decoder, which
 * rejects line breaks and other non-alphabet characters with IllegalArgumentException.
 */
package net.ixlatia.readine;

import java.util.Base64;

public class Base64Helper {
    public static byte[] fromBase64(byte[] source) {
        return fromBase64_GreaterApiLevel26(source);
    }

    public static byte[] fromBase64_GreaterApiLevel26(byte[] source) {
        Base64.Decoder decoder = Base64.getDecoder();
        return decoder.decode(source);
    }

    public static byte[] fromBase64_LessApiLevel26(byte[] source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
