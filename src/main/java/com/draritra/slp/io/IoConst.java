package com.draritra.slp.io;

import java.nio.charset.Charset;

/**
 * Contains constant values used internally by this package.
 */
interface IoConst {

   /**
    * The single charset for every length-prefixed string written by Encode and read by Decode.
    */
   static final Charset UTF8 = Charset.forName("UTF-8");
   static final String COMMA = ",";
   /**
    * Shared zero-length array. Its contents cannot change.
    */
   static final byte[] EMPTY_BYTES = new byte[0];
   
}
