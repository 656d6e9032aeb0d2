/*
 * Wraps an I/O failure as its cause, or reports it with a message such as a timeout.
 */
package com.draritra.slp.exception;

import com.draritra.slp.SlpException;

public final class SlpIoException extends SlpException {

   public SlpIoException(final Throwable cause) {
      super(cause);
   }

   public SlpIoException(final String errorMessage) {
      super(errorMessage);
   }

}
