package com.draritra.slp.io;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Encode {

   private static final char LEFT_PARENTHESIS = '(';
   private static final char RIGHT_PARENTHESIS = ')';
   private static final char QUOTE = '"';
   private static final char EQUALS = '=';

   /**
    * Converts a {@link String} into a bytes, prefixed with a two-byte length of
    * the string.
    */
   public static byte[] string(final String contents) {

      // null and "" both encode as the two bytes 0x00 0x00, so decoding cannot tell them apart.
      final byte[] bytes = contents != null ? contents.getBytes(IoConst.UTF8) : IoConst.EMPTY_BYTES;

      // putShort writes big-endian, matching Decode.unsignedShort.
      final ByteBuffer buffer = ByteBuffer.allocate(2 + bytes.length) /* 2 bytes for String length */
            .putShort((short) bytes.length).put(bytes);

      return buffer.array();

   }
   
   /**
    * Gets the encoded size of a {@link String}, including the two-byte length.
    */
   public static int getSize(final String contents) {
      // Encodes the string just to count bytes. Multi-byte UTF-8 characters count as more than one
      // byte each.
      return 2 + (contents != null ? contents.getBytes(IoConst.UTF8).length : 0);
   }
   
   /**
    * Joins a {@link List} of {@link String}s with commas and encodes the
    * result as a length-prefixed string.
    */
   public static byte[] string(final List<String> contents) {

      if (contents == null || contents.size() == 0) {
         return string((String) null);
      }

      final StringBuilder buffer = new StringBuilder();

      final int n = contents.size() - 1;

      for (int i = 0; i < n; i++) {
         // Items are not escaped, so a comma inside an item splits it on decode unless a backslash
         // precedes it. Example: ["a","b"] gives 0x00 0x03 'a' ',' 'b', 5 bytes.
         buffer.append(contents.get(i)).append(IoConst.COMMA);
      }

      buffer.append(contents.get(contents.size() - 1));

      return string(buffer.toString());

   }

   /**
    * Gets the encoded size of a {@link List} of {@link String}s, including
    * the two-byte length.
    */
   public static int getSize(final List<String> contents) {
      // Builds the full encoding to measure it, so it costs as much as string(List).
      return string(contents).length;
   }
   
   /**
    * Encodes object as string.
    */
   public static byte[] stringable(final Object obj) {
      // obj must not be null.
      return string(obj.toString());
   }
   
   /**
    * Converts a {@link List} of objects to strings by calling
    * {@link Object#toString()} and encodes them as a comma-separated list.
    * 
    * @see #string(List)
    */
   public static byte[] stringable(final List<?> contents) {
      
      if (contents == null || contents.size() == 0) {
         return string((String) null);
      }
      
      final List<String> stringList = new ArrayList<String>();
      
      for (final Object object : contents) {
         stringList.add(object.toString());
      }
      
      return string(stringList);
      
   }
   
   /**
    * Gets the size, including 2 bytes for the length, of a string including a list of
    * objects.
    */
   public static int getStringableSize(final List<?> contents) {
      
      return stringable(contents).length;
      
   }

   /**
    * 3 byte big endian int
    */
   public static byte[] triByteInt(final int value) {
      
      // Only the low 24 bits survive. Example: 0x010203 gives 0x01 0x02 0x03.
      return new byte[] {
         (byte) (value >> 16), (byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF) 
      };
      
   }
   
   /**
    * Encodes a {@link Map} of attributes. Each attribute is written as
    * (key="value") and attributes are separated by ','.
    */
   public static byte[] string(final Map<String, String> attributes) {
      
      final List<String> list = new ArrayList<String>();
      
      // Order follows the map's iteration order. A null map throws, and an empty map encodes as a
      // zero length.
      for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
         final StringBuilder builder = new StringBuilder(40)
         .append(LEFT_PARENTHESIS)
         .append(attribute.getKey()).append(EQUALS)
         .append(QUOTE).append(attribute.getValue()).append(QUOTE)
         .append(RIGHT_PARENTHESIS);
         list.add(builder.toString());
      }
      
      return string(list);
      
   }
   
   /**
    * Gets the encoded size of a {@link Map} of attributes, including the
    * two-byte length.
    */
   public static int getSize(final Map<String, String> attributes) {
      return string(attributes).length;
   }
   
}
