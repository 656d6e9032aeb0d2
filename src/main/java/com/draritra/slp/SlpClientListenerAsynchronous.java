package com.draritra.slp;

/**
 * Marker interface.
 */
public interface SlpClientListenerAsynchronous extends SlpClientListener {

}
