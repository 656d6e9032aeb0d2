/*
 * Reports a finished or failed TCP send to the transmission's listener. The processing thread
 * raises it once the request is fully written, or when an error strikes before the receive stage.
 */
package com.draritra.slp.client.tcp;

import com.draritra.slp.SlpClientListener;
import com.draritra.slp.SlpException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP send event.
 */
final class SendEvent extends TransmissionEvent {
	
	final private static Logger LOG = Logger.getLogger(SendEvent.class.getCanonicalName());

	public SendEvent(Transmission transmission) {
		super(transmission);
	}
	
	public SendEvent(Transmission transmission, SlpException exception) {
		super(transmission, exception);
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			Transmission transmission = getTransmission();
			SlpClientListener listener = transmission.getListener();
			
			if (listener == null) {
				return;
			}

      // A null exception means the request was written in full.
      listener.onSend(transmission.getClient().getContext(), transmission.getOutgoingMessage(), getException());
		} catch (Exception e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
		}
	}
}
