package com.draritra.slp.message.base;

import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.message.support.MessageConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RequestMessage extends ScopeMessage {
	/**
	 * One empty list is shared by every request that has no previous responders. Callers must not
	 * add to the list returned by getPreviousResponders.
	 */
	private static final ArrayList<String> DEFAULT_PREVIOUS_RESPONDER_LIST = new ArrayList<String>();
	
	private List<String> fPreviousResponderList = DEFAULT_PREVIOUS_RESPONDER_LIST;
	
	public RequestMessage( SlpProperties configuration ) {
		super( configuration );
	}
	
	public RequestMessage( SlpMessageHeader header ) {
		super( header );
	}
	
	/**
	 * @return list of service agents that are already engaged in multicast discovery.
	 * This list is optional.
	 */
	public final List<String> getPreviousResponders() {
		return fPreviousResponderList;
	}
	
	/**
	 * @param previousResponders List of service agents response. Can be <code>null</code>.
	 */
	protected final void setPreviousResponders( List<String> previousResponders ) {
		// null maps to the shared empty list, so after this call getPreviousResponders never
		// returns null.
		fPreviousResponderList =
			(previousResponders != null)?
			previousResponders : DEFAULT_PREVIOUS_RESPONDER_LIST;
	}
	
	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put( MessageConst.PREVIOUS_RESPONDERS,
				getPreviousResponders().toString() );
		return map;
	}
}
