/*
 * Holds what every transport client shares: the owning SlpClient, the remote socket address and a
 * timeout. All three are fixed at construction and exposed through final getters, while subclasses
 * supply the transport itself.
 */
package com.draritra.slp.client;

import com.draritra.slp.Configured;
import com.draritra.slp.SlpClient;
import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessage;
import com.draritra.slp.SlpProperties;

import java.net.SocketAddress;

/**
 * Base class for individual transport clients.
 */
@SuppressWarnings("javadoc")
public abstract class TransportClient extends Configured implements Client {

	private final SocketAddress fSocketAddress;

	private final SlpClient fContext;
	
	/*
	 * Transport timeout.
	 */
	private final int fTimeout;

	public TransportClient(SlpClient context, final SlpProperties properties, final SocketAddress socketAddress, final int timeout) {
		super(properties);
		fContext = context;
		fSocketAddress = socketAddress;
		fTimeout = timeout;
	}

	public final SocketAddress getSocketAddress() {
		return fSocketAddress;
	}

	public final SlpClient getContext() {
		return fContext;
	}

  public final int getTimeout() {
		return fTimeout;
	}
  	
	/**
	 * Kept abstract, as are the listener request and close inherited from Client, so each
	 * transport subclass must implement them.
	 */
	@Override
	public abstract SlpMessage request(SlpMessage message) throws SlpException;
	
	public abstract boolean connected();
}
