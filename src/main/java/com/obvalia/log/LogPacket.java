/*
 * Serializes one LogItem into the binary packet described below. The packet is built once in the
 * constructor and read with getBuffer, which returns null when building failed. The private write
 * helpers append big-endian integers and raw bytes at position into a buffer sized exactly for the
 * packet. encode and decode are a separate JSON form of the same data: an object with id, the
 * item's JSON string as content, and version, from which decode rebuilds the item.
 */
package com.obvalia.log;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

class LogPacket {

    private int version;
    private LogItem item;
    private byte[] buffer;
    /**
     * Next write index into buffer; writeRange advances it and never moves it past the end.
     */
    private int position;
    /**
     * Scratch space for writeByte; only index 0 is used.
     */
    private final byte[] header = new byte[8];

    // 日志包构造请求：
    // ┌ uint16 协议版本号
    // ├ uint16 ID字符串长度n
    // ├ byte[n] n个字节表示的UTF-8编码字符串，存放ID内容
    // ├ uint32 正文长度m，单位字节
    // └ byte[m] m个字节的UTF-8编码JSON字符串，存放上报内容
    LogPacket(@IntRange int version, @NonNull LogItem item) {
        this.item = item;
        this.version = version;
        this.position = 0;
        this.buffer = new byte[0];
        build();
    }

    private void build() {
        try {
            String id = item.getId(); // 可能为null，此时由下方catch处理
            String content = item.toJson();

            int idLength = utf8Length(id);
            byte[] contentBuffer = content.getBytes("utf-8");
            // 2 bytes of version, 2 + idLength bytes from writeUtf, 4 bytes of content length,
            // then the content. Example: an id "ab" with 10 content bytes gives 2 + 2 + 2 + 4 + 10
            // = 20 bytes.
            buffer = new byte[2 + idLength + 2 + 4 + contentBuffer.length];

            writeShort(this.version);
            writeUtf(idLength, id);
            writeInt(contentBuffer.length);
            writeBytes(contentBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        }
    }

    /**
     * Counts bytes the same way writeUtf encodes them: 1 for U+0001 to U+007F, 3 above U+07FF,
     * otherwise 2, so U+0000 takes 2 bytes. Example: "a中" gives 1 + 3 = 4. Each half of a
     * surrogate pair counts as 3.
     */
    private int utf8Length(@NonNull String value) {
        int count = 0;
        if (!value.isEmpty()) {
            for (int i = 0, len = value.length(); i < len; i++) {
                char ch = value.charAt(i);
                if (ch >= 0x0001 && ch <= 0x007F) {
                    count++;
                } else if (ch > 0x07FF) {
                    count += 3; // 字符编码超过0x07FF时需要3个字节编码
                } else {
                    count += 2;
                }
            }
        }
        return count;
    }

    @Nullable
    public byte[] getBuffer() {
        return buffer;
    }

    private void writeRange(@NonNull byte[] buffer, int fromIndex, int length) {
        // Copies only until this packet's buffer is full; any further bytes are not written.
        for (int i = fromIndex; i < fromIndex + length; i++) {
            if (position >= this.buffer.length) {
                break;
            }
            this.buffer[position++] = buffer[i];
        }
    }

    private void writeByte(int value) {
        header[0] = (byte) (value & 0xff);
        writeRange(header, 0, 1);
    }

    private void writeBytes(@NonNull byte[] buffer) {
        writeRange(buffer, 0, buffer.length);
    }

    private void writeShort(int s) {
        // Big-endian order, so version 1 is written as 0x00 0x01.
        writeByte((s >>> 8) & 0xFF);
        writeByte((s >>> 0) & 0xFF);
    }

    private void writeInt(int s) {
        writeByte((s >>> 24) & 0xFF);
        writeByte((s >>> 16) & 0xFF);
        writeByte((s >>> 8) & 0xFF);
        writeByte((s >>> 0) & 0xFF);
    }

    /**
     * utflen must equal utf8Length(str), because the temporary buffer is sized from it. Example:
     * U+00E9 takes the two-byte branch and becomes 0xC3 0xA9.
     */
    private void writeUtf(int utflen, @NonNull String str) {
        int strLen = str.length();
        byte[] buffer = new byte[2 + utflen];

        buffer[0] = (byte) ((utflen >>> 8) & 0xFF); // 大端序写入长度
        buffer[1] = (byte) ((utflen >>> 0) & 0xFF);

        int offset = 2;
        int i;
        for (i = 0; i < strLen; i++) {
            char ch = str.charAt(i);
            if (!(ch >= 0x0001 && ch <= 0x007F)) {
                break; // 先连续写入单字节字符，遇到多字节字符后交给下面的循环处理
            }
            buffer[offset++] = (byte) ch;
        }

        while (i < strLen) {
            char ch = str.charAt(i);
            if (ch >= 0x0001 && ch <= 0x007F) {
                buffer[offset++] = (byte) ch;
            } else if (ch > 0x07FF) {
                buffer[offset++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                buffer[offset++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                buffer[offset++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            } else {
                buffer[offset++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                buffer[offset++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            }
            i++;
        }

        writeBytes(buffer);
    }

    /**
     * Returns null for a null item or when the JSON cannot be built; content holds the item as a
     * nested JSON string, not as an object.
     */
    static String encode(int version, LogItem item) {
        if (item == null) {
            return null;
        }
        try {
            JSONObject tmp = new JSONObject();
            tmp.put("id", item.getId());
            tmp.put("content", item.toJson());
            tmp.put("version", version);
            return tmp.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing content key gives an empty string, which LogItem.fromJson turns into null;
     * unparsable input also yields null.
     */
    static LogItem decode(String json) {
        LogItem logItem = null;
        try {
            JSONObject jo = new JSONObject(json);
            String content = jo.optString("content");
            logItem = LogItem.fromJson(content);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return logItem;
    }

}
