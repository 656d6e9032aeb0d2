/*
 * Base for reply messages that advertise a service. It holds the hostname, scopes, attributes,
 * service URL and authentication blocks, all of which subclasses assign through the protected
 * setters. validate uses getAuthData, which each subclass supplies, to check the authentication
 * blocks when security is enabled in the properties. toMap adds the URL, scopes and attributes to
 * the superclass's map.
 */
package com.draritra.slp.message.base;

import com.draritra.slp.AuthenticationBlock;
import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.message.support.MessageConst;

import java.util.List;
import java.util.Map;

public abstract class AdvertisementMessage extends ReplyMessage {

	private String fHostname;
	private List<String> fScopeList;
	private List<String> fAttributeList;
	private SlpServiceUrl fServiceUrl;
	private AuthenticationBlock[] fAuthenticationBlocks;
	
	public AdvertisementMessage( SlpProperties configuration ) {
		super( configuration );
	}
	
	public AdvertisementMessage( SlpMessageHeader header ) {
		super( header );
	}
	
	public final String getHostname() {
		return fHostname;
	}
	
	protected final void setHostname( String hostname ) {
		fHostname = hostname;
	}
	
	public final List<String> getScopes() {
		return fScopeList;
	}
	
	/**
	 * Unlike ScopeMessage.setScopes, a null list is stored as is, with no default put in its
	 * place.
	 */
	protected final void setScopes( List<String> scopes ) {
		fScopeList = scopes;
	}
	
	public final List<String> getAttributes() {
		return fAttributeList;
	}
	
	protected final void setAttributes( List<String> attributes ) {
		fAttributeList = attributes;
	}
	
	public final SlpServiceUrl getServiceUrl() {
		return fServiceUrl;
	}
	
	protected final void setServiceUrl( SlpServiceUrl url ) {
		fServiceUrl = url;
	}
	
	public final AuthenticationBlock[] getAuthenticationBlocks() {
		return fAuthenticationBlocks;
	}
	
	protected final void setAuthenticationBlocks( AuthenticationBlock[] authenticationBlocks ) {
		fAuthenticationBlocks = authenticationBlocks;
	}
	
	@Override
	public final void validate() throws SlpAuthenticationException {
		//If security is enabled make sure that the Authentication Blocks can be validated
		if( getProperties().getSecurityEnabled() ) {
			for( AuthenticationBlock authBlock : getAuthenticationBlocks() ) {
				// Each block is checked against the bytes that the subclass returns for it. An
				// SlpException moves on to the next block.
				try { authBlock.validate( getAuthData( authBlock ) ); } catch(SlpException e) { continue; }
				
				//If 1 of them succeeds, that's good enough
				return;
			}
			
			// Reached when no block validated, including when the array is empty. For example,
			// with three blocks where the first two throw and the third passes, the method returns
			// before getting here.
			throw new SlpAuthenticationException( this );
		}
	}
	
	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		// Calls toString on the service URL, the scopes and the attributes, so all three must be
		// set first.
		map.put( MessageConst.SERVICE_URL, getServiceUrl().toString() );
		map.put( MessageConst.SCOPES, getScopes().toString() );
		map.put( MessageConst.ATTRIBUTES, getAttributes().toString() );
		return map;
	}
	
	/**
	 * Gets the authentication bytes from the message. This will likely come from the child class
	 * @param authBlock 
	 * @return byte array with the authentication bytes.
	 */
	protected abstract byte[] getAuthData( AuthenticationBlock authBlock );
}
