package cn.weldalor.push.service;

import android.content.Context;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Helpers of the push connection: files, HTTP, sockets and the varint of the frame length.
 */
public class PushUtils {

    public static String md5Hex(String text) {
        return CryptoUtils.md5(text);
    }

    public static void writeJsonFile(JSONObject json, File file) {
        FileUtils.writeJsonObject(json, file, "UTF-8");
    }

    /** Null when the file is missing or not a JSON object. */
    public static JSONObject readJsonFile(File file) {
        return FileUtils.readJsonObject(file, "UTF-8");
    }

    /** GETs the URL as it is and returns the response body; throws when the server can't be read. */
    public static String httpRequest(Context context, String url) throws IOException {
        NetworkClient.HttpResult result = NetworkClient.getInstance(context).getSync(url, false, null, false);
        if (!result.success || result.responseBody == null) {
            throw new IOException(url + ": " + result.errorMessage());
        }
        return result.responseBody;
    }

    /** The common parameters every HTTP request carries, as UTF-8 JSON text. */
    public static ByteString httpRequestBody(Context context) {
        return ByteString.copyFromUtf8(NetworkClient.getInstance(context).applyParams(null).toString());
    }

    public static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String getFirstIpv4Address() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        return byteMerger(first, second, second.length);
    }

    /** first followed by the first count bytes of second. */
    public static byte[] byteMerger(byte[] first, byte[] second, int count) {
        byte[] all = Arrays.copyOf(first, first.length + count);
        System.arraycopy(second, 0, all, first.length, count);
        return all;
    }

    /**
     * Reads the base-128 varint at the start of data: (value, bytes it takes). The value is -1
     * while data ends inside the varint.
     */
    public static Pair<Long, Integer> decodeVarint(byte[] data) {
        long value = 0;
        for (int i = 0; i < data.length && i < 10; i++) {
            value |= (long) (data[i] & 0x7f) << (7 * i);
            if ((data[i] & 0x80) == 0) {
                return new Pair<>(value, i + 1);
            }
        }
        return new Pair<>(-1L, 0);
    }

    public static byte[] encodeVarint(int value) {
        byte[] out = new byte[5];
        int n = 0;
        while ((value & ~0x7f) != 0) {
            out[n++] = (byte) ((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out[n++] = (byte) value;
        return Arrays.copyOf(out, n);
    }

    /** Keeps the newest max files of dir, deleting the older ones. */
    public static void trimDirectory(File dir, int max) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= max) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = max; i < files.length; i++) {
            files[i].delete();
        }
    }
}
