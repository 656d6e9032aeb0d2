/*
 * Builds or decodes a request for service types under one naming authority, limited to a set of
 * scopes. The authority is held as a string, where "*" means all authorities and "" means the
 * default one. On the wire, "*" becomes the two-byte marker 0xFFFF with no text after it, and any
 * other value is written as an encoded string. getBodySize counts each case the same way
 * getBodyBytes writes it.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.RequestMessage;
import com.draritra.slp.message.support.MessageConst;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class SlpServiceTypeRequest extends RequestMessage {
	/**
	 * This length field of 0xFFFF stands for all naming authorities, and no string bytes follow
	 * it.
	 */
	private static final byte[] BYTE_ALL_NAMING_AUTHORITY = { (byte)0xFF, (byte)0xFF };
	
	private static final String NA_ALL = "*";
	private static final String NA_DEFAULT = "";
	
	private String fNamingAuthority;
	
	public SlpServiceTypeRequest( SlpProperties configuration, String namingAuthority, List<String> scopes ) {
		super( configuration );
		
		// Passing null selects the shared empty list of previous responders.
		setPreviousResponders( null );
		setScopes(scopes);
		
		// A null authority asks for all authorities ("*"), not the default one ("").
		fNamingAuthority = ((namingAuthority != null)? namingAuthority : NA_ALL );
	}
	
	public SlpServiceTypeRequest( SlpProperties configuration ) {
		this( configuration, null, null );
	}
	
	public SlpServiceTypeRequest( SlpMessageHeader header, ByteBuffer buffer ) {
		super( header );
		
		setPreviousResponders( Decode.stringList( buffer ) );
		
		// The 2-byte length is read unsigned as a value from 0 to 65535, so the marker can be
		// compared with 0xFFFF.
		int authLen = Decode.unsignedShort( buffer );
		if( authLen == 0xFFFF ) {
			fNamingAuthority = NA_ALL;
		} else if ( authLen == 0xFFFFFFFF ) {
			fNamingAuthority = NA_DEFAULT;
		} else {
			// Otherwise the value is the byte length of the authority. The bytes are turned into
			// text as UTF-8, like every other SLP string.
			byte[] authorityBytes = new byte[authLen];
			// Reads exactly authLen bytes. For example, a length of 4 consumes the next 4 bytes,
			// and a BufferUnderflowException is thrown if fewer remain.
			buffer.get( authorityBytes );
			fNamingAuthority = new String( authorityBytes, StandardCharsets.UTF_8 );
		}
		
		// Scopes come after the authority on the wire, so they must be read last.
		setScopes( Decode.stringList( buffer ) );
	}
	
	@Override
	public byte[] getBodyBytes() {
		//Create a buffer for the packet
		ByteBuffer buffer = ByteBuffer.allocate( getBodySize() );

		buffer.put( Encode.string( getPreviousResponders() ) );
		
		//Put the naming authority to the buffer
		if( fNamingAuthority.equals( NA_ALL ) ) {
			// Only the marker is written here, with no text bytes after it.
			buffer.put( BYTE_ALL_NAMING_AUTHORITY );
		} else if ( fNamingAuthority.equals( NA_DEFAULT ) ) {
			// The default authority is sent as an encoded empty string.
			buffer.put( Encode.string( NA_DEFAULT ) );
		} else {
			buffer.put( Encode.string( fNamingAuthority ) );
		}
		
		//Add scopes, if any
		buffer.put( Encode.string( getScopes() ) );
		
		//Return the packet
		return buffer.array();
	}

	@Override
	public int getBodySize() {
		int len = Encode.getSize( getPreviousResponders() );
		
		// Both special authorities are counted as a fixed 2 bytes, which for "*" is the 0xFFFF
		// marker.
		if ( (fNamingAuthority.equals( NA_DEFAULT ) || fNamingAuthority.equals( NA_ALL ) ) ) {
			len += 2;
		} else {
			len += Encode.getSize( fNamingAuthority );
		}
		
		len += Encode.getSize( getScopes() );
		
		return len;
	}
	
	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		
		// The special values are shown under the labels MessageConst.ALL and MessageConst.IANA
		// rather than as "*" and "".
		if( fNamingAuthority.equals( NA_ALL ) ) {
			map.put( MessageConst.NAMING_AUTHORITY, MessageConst.ALL );
		} else if ( fNamingAuthority.equals( NA_DEFAULT ) ) {
			map.put( MessageConst.NAMING_AUTHORITY, MessageConst.IANA );
		} else {
			map.put( MessageConst.NAMING_AUTHORITY, fNamingAuthority );
		}
		
		return map;
	}
	
	@Override
	public void validate() throws SlpException {
	}
}
