/*
 * Signals that an SLP message could not be authenticated. The message-taking constructors put that
 * message's toString into the error text, and the others pass a plain text or a cause through.
 */
package com.draritra.slp.exception;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessage;

public final class SlpAuthenticationException extends SlpException {

   public SlpAuthenticationException(final String errorMessage) {
      super(errorMessage);
   }

   public SlpAuthenticationException(final SlpMessage message) {
      super("Unable to authenticate SLP message: " + message.toString());
   }

   public SlpAuthenticationException(final Throwable cause) {
      super(cause);
   }

   public SlpAuthenticationException(final SlpMessage message, final Throwable cause) {
      super("Unable to authenticate SLP message: " + message.toString(), cause);
   }
   
}
