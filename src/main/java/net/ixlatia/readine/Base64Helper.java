package net.ixlatia.readine;

import java.util.Base64;

public class Base64Helper {
    public static byte[] toBase64(byte[] source) {
        return toBase64_GreaterApiLevel26(source);
    }

    public static byte[] toBase64_GreaterApiLevel26(byte[] source) {
        Base64.Decoder decoder = Base64.getDecoder();
        return decoder.decode(source);
    }

    public static byte[] toBase64_LessApiLevel26(byte[] source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
