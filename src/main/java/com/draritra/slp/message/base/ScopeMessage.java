/*
 * Base for messages that carry a list of scopes. A null list passed to setScopes is replaced by a
 * shared default list, and toMap adds the scopes to the superclass's entries.
 */
package com.draritra.slp.message.base;

import com.draritra.slp.SlpMessage;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.message.support.MessageConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ScopeMessage extends SlpMessage {
	/**
	 * A single list, shared by every instance, whose one entry is "default".
	 */
	private static final ArrayList<String> DEFAULT_SCOPE_LIST;
	
	static {
		DEFAULT_SCOPE_LIST = new ArrayList<String>();
		DEFAULT_SCOPE_LIST.add( "default" );
	}
	
	private List<String> fScopeList;
	
	public ScopeMessage( SlpProperties configuration ) {
		super( configuration );
	}

	public ScopeMessage( SlpMessageHeader header ) {
		super( header );
	}

	/**
	 * @return the list of scopes in this message
	 */
	public final List<String> getScopes() {
		return fScopeList;
	}
	
	/**
	 * @param scopes list of scopes for this request. Can be <code>null</code>
	 */
	protected final void setScopes( List<String> scopes ) {
		// The field stays null until setScopes is called. The request subclasses shown call it in
		// every constructor, so their getScopes never returns null.
		fScopeList =
			(scopes != null)?
				scopes : DEFAULT_SCOPE_LIST;
	}
	
	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put( MessageConst.SCOPES,
				getScopes().toString() );
		return map;
	}
}
