package com.draritra.slp.message.base;

import com.draritra.slp.SlpMessage;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;

/**
 * Base for replies. The error code stays 0 until setErrorCode is called.
 */
public abstract class ReplyMessage extends SlpMessage {
	private int fErrorCode;
	
	/**
	 * Constructs a ReplyMessage from the SlpProperties configuration
	 * @param configuration
	 */
	public ReplyMessage( SlpProperties configuration ) {
		super( configuration );
	}
	
	/**
	 * Constructs the reply (i.e.: the answer) to the given request message.
	 * @param request Original request message.
	 */
	public ReplyMessage( SlpMessage request ) {
		super( request.getProperties() );
		
		//Copy certain values from the request message
		SlpMessageHeader header = getHeader();
		SlpMessageHeader requestHeader = request.getHeader();
		header.setTransactionId( requestHeader.getTransactionId() );
		header.setLocale( requestHeader.getLocale() );
	}
	
	/**
	 * This method is designed to be used only when constructing a Reply message from a byte buffer.
	 * Otherwise, please provide the request and let the constructor copy certain values from the request.
	 * @param header
	 */
	public ReplyMessage( SlpMessageHeader header ) {
		super( header );
	}
	
	/**
	 * @return the error code returned with this {@link ReplyMessage}
	 */
	public final int getErrorCode() {
		return fErrorCode;
	}
	
	/**
	 * @param errorCode
	 */
	protected final void setErrorCode( int errorCode ) {
		fErrorCode = errorCode;
	}
}
