/*
 * Base for runnable events about one Transmission, each carrying an optional SlpException.
 * Subclasses read both through the final getters, and the single-argument constructor leaves the
 * exception null to mean no error.
 */
package com.draritra.slp.client.tcp;

import com.draritra.slp.SlpException;

abstract class TransmissionEvent implements Runnable {

   private final Transmission fTransmission;
   private final SlpException fException;
   
   public TransmissionEvent(final Transmission transmission, final SlpException exception) {
      fTransmission = transmission;
      fException = exception;
   }

   public TransmissionEvent(final Transmission transmission) {
      this(transmission, null);
   }
   
   protected final Transmission getTransmission() {
      return fTransmission;
   }
   
   protected final SlpException getException() {
      return fException;
   }
   
}
