/*
 * Signals a request for something unsupported, described only by a message.
 */
package com.draritra.slp.exception;

import com.draritra.slp.SlpException;

public final class SlpUnsupportedException extends SlpException {

   public SlpUnsupportedException(final String errorMessage) {
      super(errorMessage);
   }
   
}
