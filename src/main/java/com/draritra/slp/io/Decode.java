package com.draritra.slp.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Decode {

   private static final List<String> EMPTY_STRING_LIST = Collections.unmodifiableList(new ArrayList<String>());
   private static final Map<String, String> EMPTY_MAP = Collections.unmodifiableMap(new HashMap<String, String>());

   /**
    * Splits at commas not preceded by a backslash. The backslash stays in the resulting item.
    */
   private static final String LIST_DELIMITER_REGEX = "(?<!\\\\),";
   
   /**
    * Group 1 is the key and group 2 the value without surrounding quotes. The value's first
    * character may not be a quote or a backslash.
    */
   private static final Pattern ATTRIBUTE_PATTERN = 
         Pattern.compile("\\((.*?)=\"?([^\\\\\"].*?)\"?\\)");

   /**
    * Reads a two-byte length, then that many bytes, and decodes them as a UTF-8 string.
    */
   public static String string(final ByteBuffer buffer) {
      // Length ranges from 0 to 65535. If fewer bytes remain than announced, get throws
      // BufferUnderflowException.
      final int length = unsignedShort(buffer);
      final byte[] contentBytes = new byte[length];
      buffer.get(contentBytes);
      final ByteBuffer contentBuffer = ByteBuffer.wrap(contentBytes);
      final CharBuffer charBuffer = IoConst.UTF8.decode(contentBuffer);
      return charBuffer.toString();
   }

   /**
    * Reads a length-prefixed string from buffer and splits it into a
    * {@link List} of {@link String}s at unescaped commas.
    */
   public static List<String> stringList(final ByteBuffer buffer) {
      return stringList(string(buffer));
   }
   
   /**
    * Splits argument into a {@link List} of {@link String}s at unescaped commas.
    */
   public static List<String> stringList(final String contents) {
      
      if (contents == null || contents.length() == 0) {
         // A shared, unmodifiable list is returned, so callers must not add to it.
         return EMPTY_STRING_LIST;
      }
      
      // Arrays.asList is fixed-size: set works, add and remove throw. For example, "a\,b,c" gives
      // ["a\,b", "c"].
      return Arrays.asList(contents.split(LIST_DELIMITER_REGEX));
   }
   
   /**
    * Unsigned big-endian, two bytes
    */
   public static int unsignedShort(final ByteBuffer buffer) {
      
      int value = 0;
      
      // Example: bytes 0x01 0x02 give 258.
      value += (buffer.get() & 0xFF) << 0x8;
      value += (buffer.get() & 0xFF);
      
      return value;
      
   }

   /**
    * Unsigned big-endian, three bytes
    */
   public static int triByteInt(final ByteBuffer buffer) {
      
      int value = 0;
      
      // Example: bytes 0x01 0x02 0x03 give 66051.
      for (int i = 0; i < 3; i++) {
         value <<= 8;
         value += (buffer.get() & 0xFF);
      }
      
      return value;
      
   }
   
   /**
    * Parses a {@link Map} of attributes. Each attribute is surrounded by
    * parentheses, with key and value delimited by '=' and the value
    * optionally quoted.
    */
   public static Map<String, String> attributes(final ByteBuffer buffer) {
      
      final String contents = string(buffer);
      
      if (contents == null || contents.length() == 0) {
         return EMPTY_MAP;
      }
      
      final Matcher matcher = ATTRIBUTE_PATTERN.matcher(contents);
      final Map<String, String> map = new HashMap<String, String>();
      
      while (matcher.find()) {
         // For a duplicate key, the last occurrence wins.
         map.put(matcher.group(1), matcher.group(2));
      }
      
      return map;
      
   }

}
