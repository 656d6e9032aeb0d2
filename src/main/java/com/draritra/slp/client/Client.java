/*
 * Declares the client contract: a blocking request that returns the reply, a listener-based
 * request that reports back later, and close.
 */
package com.draritra.slp.client;

import com.draritra.slp.SlpClientListener;
import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessage;

/**
 * The client interface.
 */
@SuppressWarnings("javadoc")
public interface Client {
	
	SlpMessage request(SlpMessage requestMessage) throws SlpException;
	
 void request(SlpMessage requestMessage, SlpClientListener listener) throws SlpException;
	
	void close();
}
