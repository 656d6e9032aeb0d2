/*
 * Holds a service request. It is either built locally from properties, a service type, scopes and
 * a filter, or decoded from a received buffer after its header. The decoding constructor reads the
 * fields in the same order that getBodyBytes writes them: previous responders, service type,
 * scopes, filter predicate and security parameter index. getBodySize must count exactly the bytes
 * that getBodyBytes writes.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceType;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.RequestMessage;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SlpServiceRequest extends RequestMessage {
	private static final Logger LOG = Logger.getLogger( SlpServiceRequest.class.getCanonicalName() );
	
	private static final String PREVIOUS_RESPONDERS = "previousResponders";
	private static final String SERVICE_TYPE = "serviceType";
	private static final String SCOPES = "scopes";
	private static final String FILTER_PREDICATE = "filterPredicate";
	private static final String SECURITY_PARAMETER_INDEX = "securityParameterIndex";
	
	private SlpServiceType fServiceType;
	private String fFilterPredicate;
	/** Specifies which security parameters must be used to generate or later validate the authentication blocks */
	private String fSecurityParameterIndex;
	
	public SlpServiceRequest( SlpProperties configuration, SlpServiceType type, List<String> scopes, String filter ) {
		super( configuration );
		
		// A null scope list is replaced by ScopeMessage's default list, which holds the single
		// entry "default".
		setScopes( scopes );
		
		fServiceType = type;
		fFilterPredicate = filter;
		
		SlpProperties props = getProperties();
		//If security is enabled, use the security parameter index from the properties, otherwise leave it empty.
		fSecurityParameterIndex = (props.getSecurityEnabled())?
				props.getSecurityParameterIndex() : "";
	}
	
	public SlpServiceRequest( SlpProperties configuration, SlpServiceType type ) {
		// Null scopes fall back to the default scope list. A null filter is written as an empty
		// string when the body is encoded.
		this( configuration, type, null, null );
	}
	
	public SlpServiceRequest( SlpMessageHeader header, ByteBuffer buffer ) {
		super( header );
		
		// The order of these reads must match the order of the puts in getBodyBytes, because each
		// read advances the buffer's position.
		setPreviousResponders( Decode.stringList( buffer ) );
		// The SlpServiceType constructor reads straight from the buffer and moves its position
		// past the type string.
		fServiceType = new SlpServiceType( buffer );
		setScopes( Decode.stringList( buffer ) );
	
			// If the filter cannot be decoded, the error is logged with the header's transaction
			// id, fFilterPredicate stays null and decoding goes on to the security parameter
			// index.
			try {
				String filter = Decode.string( buffer );
				// An empty filter is stored as null, so a decoded request without a filter matches
				// a locally built one; getBodyBytes writes null back as "".
				fFilterPredicate = "".equals( filter ) ? null : filter;
			} catch ( IllegalArgumentException e ) {
				LOG.log( Level.SEVERE, "Invalid filter in incoming message " + this.getHeader().getTransactionId(), e );
			}
			fSecurityParameterIndex = Decode.string( buffer );
	}
	
	@Override
	public byte[] getBodyBytes() {
		// The buffer is allocated to exactly getBodySize bytes, so array() returns only the body.
		// If any put here differs in size from its term in getBodySize, the buffer overflows and a
		// BufferOverflowException is thrown.
		ByteBuffer buffer = ByteBuffer.allocate( getBodySize() )
			.put( Encode.string( getPreviousResponders() ) )
			.put( Encode.string( fServiceType.toString() ) )
			.put( Encode.string( getScopes() ) )
			.put( Encode.string( ( fFilterPredicate == null )? "" : fFilterPredicate ) )
			.put( Encode.string( fSecurityParameterIndex ) );
		
		return buffer.array();
	}

	@Override
	public int getBodySize() {
		// Each term must use the same substitution as getBodyBytes, for example a null filter
		// counted as "".
		return Encode.getSize( getPreviousResponders() ) +
			Encode.getSize( fServiceType.toString() ) +
			Encode.getSize( getScopes() ) +
			Encode.getSize( (fFilterPredicate == null)? "" : fFilterPredicate ) +
			Encode.getSize( fSecurityParameterIndex );
	}
	
	@Override
	public Map<String, String> toMap() {
		Map<String, String> keyvalue = super.toMap();
		keyvalue.put( PREVIOUS_RESPONDERS, getPreviousResponders().toString() );
		keyvalue.put( SERVICE_TYPE, fServiceType.toString() );
		keyvalue.put( SCOPES, getScopes().toString() );
		keyvalue.put( FILTER_PREDICATE, (fFilterPredicate == null)? "" : fFilterPredicate );
		// The security parameter index is read from the properties or decoded from the buffer, and
		// a null value is shown as an empty string.
		keyvalue.put( SECURITY_PARAMETER_INDEX, (fSecurityParameterIndex == null)? "" : fSecurityParameterIndex );
		return keyvalue;
	}
	
	@Override
	public void validate() {
	}
}
