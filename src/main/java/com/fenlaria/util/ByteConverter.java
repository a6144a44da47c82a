package com.fenlaria.util;

import java.util.Locale;

/**
 * Collection of data parsers to different formats.
 *
 */
public abstract class ByteConverter
{

   /**
    * Converts all bytes in buf_len to a hexadecimal string.
    * @param buf Array of bytes to convert.
    * @param buf_len Number of bytes in buf to convert.
    * @return Hex string representation.
    */
   public static String byteArrayToHexString(byte buf[], int buf_len)
   {
      String hexString = "";

      // A zero length yields an empty string. The last byte is appended after the loop so no
      // trailing space follows, e.g. {0x0A, 0xFF} gives "0A FF".
      if (buf_len != 0)
      {
         StringBuilder hex = new StringBuilder();
         int i;

         for (i = 0; i < buf_len - 1; i++)
         {
            hex.append(byteToHexString(buf[i]));
            hex.append(" ");
         }
         hex.append(byteToHexString(buf[i]));
         hexString = hex.toString();
      }
      return hexString;
   }

   /**
    * Converts a single byte to its appropriate hex string representation.
    * @param b Byte to convert to a hex string.
    * @return Hex string representation.
    */
   private static String byteToHexString(byte b)
   {
      // Pads a zero when the high nibble is empty, so 0x05 prints "05", not "5".
      String format = (((b & 0xF0) == 0) ? "0%x" : "%x");
      // Locale.US keeps the upper-casing independent of the device locale.
      return String.format(format, b).toUpperCase(Locale.US);
   }
}
