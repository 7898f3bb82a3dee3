/*
 * Decodes hexadecimal text into bytes, two characters per byte, and throws a plain Exception for
 * an odd length or any non-hex character.
 */
package com.obvalia.utils;

public class HexCodec {
  public static byte[] decodeHex(String hex) throws Exception {
    return decodeHex(hex.toCharArray());
  }

  public static byte[] decodeHex(char[] chars) throws Exception {
    int len = chars.length;
    if ((len & 0x1) != 0) {
      throw new Exception("Odd number of characters.");
    }
    byte[] out = new byte[len >> 1];

    for (int i = 0, j = 0; j < len; ) {
      // The first character is the high nibble: "4f" gives (4 << 4) | 15 = 79.
      int f = toDigit(chars[j], j) << 4;
      ++j;
      f |= toDigit(chars[j], j);
      ++j;
      out[i] = (byte) (f & 0xFF);
      ++i;
    }
    return out;
  }

  private static int toDigit(char ch, int index) throws Exception {
    int digit = Character.digit(ch, 16);
    if (digit == -1) {
      String message = "Illegal hexadecimal character " +  ch + " at index " + index;
      throw new Exception(message);
    }
    return digit;
  }
}
