/*
 * Signals data that could not be parsed, built from a message, a cause, or both together.
 */
package com.draritra.slp.exception;

import com.draritra.slp.SlpException;

public final class SlpParseException extends SlpException {

   public SlpParseException(final String errorMessage, final Throwable cause) {
      super(errorMessage, cause);
   }

   public SlpParseException(final String errorMessage) {
      super(errorMessage);
   }

   public SlpParseException(final Throwable cause) {
      super(cause);
   }

}
