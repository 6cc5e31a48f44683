/*
 * Exposes a Capacitor method that Base64-decodes a payload and Zstandard-decompresses it,
 * optionally with a dictionary, and returns the result as a string. echo reads reqId and action
 * from the call, dispatches to unpackArticle or unpackImage, and resolves the call on both paths:
 * with unpacked on success, or with error holding the exception message on failure. reqId is
 * echoed back so the caller can match each response to its request.
 */
package net.ixlatia.readine;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.github.luben.zstd.Zstd;

@CapacitorPlugin(name = "Unpacker")
public class UnpackerPlugin extends Plugin {

    @PluginMethod
    public void echo(PluginCall call) {
        String reqId = call.getString("reqId");

        String action = call.getString("action");
        String articleDataBase64 = call.getString("articleDataBase64");
        String dictDataBase64 = call.getString("dictDataBase64");
        String imageDataBase64 = call.getString("imageDataBase64");

        JSObject ret = new JSObject();
        ret.put("reqId", reqId);
        try {
            // A missing action makes the switch throw NullPointerException, which the catch
            // reports through the error field.
            switch (action) {
                case "article":
                    ret.put("unpacked", unpackArticle(articleDataBase64, dictDataBase64));
                    break;
                case "image":
                    ret.put("unpacked", unpackImage(imageDataBase64));
                    break;
                default:
                    throw new Exception("Unknown action " + action);
            }
            call.resolve(ret);
        }
        catch (Exception e) {
            ret.put("error",e.getMessage());
            call.resolve(ret);
        }
    }

    private String unpackArticle(String articleDataBase64, String dictDataBase64) throws Exception {

        byte[] articleData = Base64Helper.fromBase64(articleDataBase64.getBytes());

        byte[] dictData = null;
        // The dictionary is optional; null means decompress without one.
        if (dictDataBase64 != null) {
            dictData = Base64Helper.fromBase64(dictDataBase64.getBytes());
        }

        return new String(unpack(articleData, dictData));
    }

    private String unpackImage(String imageDataBase64) throws Exception {

        byte[] imageData = Base64Helper.fromBase64(imageDataBase64.getBytes());

        return new String(unpack(imageData, null));
    }

    private byte[] unpack(byte[] packedData, byte[] dict) throws Exception {

        // Zstd reads the size from the frame header; the long is narrowed to int.
        int decompressedLength = (int)Zstd.decompressedSize(packedData);

        return Zstd.decompress(packedData, dict, decompressedLength);
    }
}
