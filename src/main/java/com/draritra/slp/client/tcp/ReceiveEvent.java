/*
 * Delivers the outcome of a TCP receive to the transmission's listener. The processing thread's
 * notify step runs it either inline or on a thread of its own.
 */
package com.draritra.slp.client.tcp;

import com.draritra.slp.SlpClientListener;
import com.draritra.slp.SlpException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TCP receive event.
 */
final class ReceiveEvent extends TransmissionEvent {
	
	final private static Logger LOG = Logger.getLogger(ReceiveEvent.class.getCanonicalName());

	public ReceiveEvent(Transmission transmission) {
		super(transmission);
	}
	
	public ReceiveEvent(Transmission transmission, SlpException exception) {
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
			
			// Without a listener there is no one to report to, so the event does nothing.
			if (listener == null) {
				return;
			}

			// On failure the listener gets the exception and no bytes; on success it gets the
			// reply buffer's backing array.
			if (getException() != null) {
        listener.onReceive(transmission.getClient().getContext(),
          transmission.getOutgoingMessage(), null, getException());
			} else {
        listener.onReceive(transmission.getClient().getContext(),
          transmission.getOutgoingMessage(), transmission.getBuffer().array(), getException());
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, e.getMessage(), e);
		}
  }
}
