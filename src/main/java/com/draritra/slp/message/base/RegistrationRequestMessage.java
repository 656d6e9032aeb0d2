package com.draritra.slp.message.base;

import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceUrl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base abstract class for Service Agent Registration messages.
 * Holds the {@link SlpServiceUrl} and the attributes expected from the message.
 */
public abstract class RegistrationRequestMessage extends ScopeMessage {

	private SlpServiceUrl fServiceUrl;
	
	private Map<String, String> fAttributeMap;
	
	/**
	 * Constructor for the <code>RegistrationRequestMessage</code> class.
	 * A service url must be assigned.
	 * @param configuration 
	 */
	public RegistrationRequestMessage( SlpProperties configuration, List<String> scopes, SlpServiceUrl serviceUrl, Map<String, String> attributes ) {
		// setServiceUrl runs first, so a null URL fails before scopes and attributes are assigned.
		super( configuration );
		
		setServiceUrl( serviceUrl );
		setScopes( scopes );
		setAttributes( attributes );
	}
	
	/**
	 * This constructor sets no fields. Until the setters are called, getServiceUrl, getScopes and
	 * getAttributes return null.
	 */
	public RegistrationRequestMessage( SlpMessageHeader header ) {
		super( header );
	}
	
	/**
	 * @return the {@link SlpServiceUrl} being registered
	 */
	public final SlpServiceUrl getServiceUrl() {
		return fServiceUrl;
	}
	
	/**
	 * Assigns the Service URL
	 * @param serviceUrl
	 * @throws IllegalArgumentException if the {@link SlpServiceUrl} is not specified.
	 */
	protected final void setServiceUrl( SlpServiceUrl serviceUrl ) {
		if ( serviceUrl == null ) {
			throw new IllegalArgumentException( "Service URL not specified." );
		}
		
		fServiceUrl = serviceUrl;
	}
	
	/**
	 * @return a map with the attributes being registered
	 */
	public final Map<String, String> getAttributes() {
		return fAttributeMap;
	}

	/**
	 * @param attributeMap attributes to register. <code>null</code> yields an empty map.
	 */
	protected final void setAttributes( Map<String, String> attributeMap ) {
		// A non-null map is kept as is, not copied, so later changes by the caller show up here.
		fAttributeMap = (attributeMap != null)?
				attributeMap :
					new HashMap<String, String>();
	}
}
