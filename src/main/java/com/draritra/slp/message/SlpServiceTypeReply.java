/*
 * Builds or decodes a reply that lists service types. When built from a type request, ReplyMessage
 * copies the request's transaction id and locale. The body is a 2-byte error code followed by the
 * encoded list of service types.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpServiceType;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.ReplyMessage;
import com.draritra.slp.message.support.MessageConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SlpServiceTypeReply extends ReplyMessage {

	private List<SlpServiceType> fServiceTypeList;
	
	public SlpServiceTypeReply( SlpServiceTypeRequest request, List<SlpServiceType> serviceTypes ) {
		super( request );
		
		// The list is stored as given, and getServiceTypes returns this same reference.
		fServiceTypeList = serviceTypes;
	}
	
	public SlpServiceTypeReply( SlpMessageHeader header, ByteBuffer buffer ) {
		super( header );
		
		// getShort returns a signed value, so a wire value of 0x8000 is stored as -32768. The
		// (short) cast in getBodyBytes writes it back as 0x8000.
		setErrorCode( buffer.getShort() );
		
		List<String> rawServiceTypes = Decode.stringList( buffer );
		fServiceTypeList = new ArrayList<SlpServiceType>();
		// Each raw string in the list is parsed into its own SlpServiceType, keeping the wire
		// order.
		for( String rawServiceType : rawServiceTypes ) {
			fServiceTypeList.add( new SlpServiceType( rawServiceType ) );
		}
	}
	
	public List<SlpServiceType> getServiceTypes() {
		return fServiceTypeList;
	}
	
	@Override
	public byte[] getBodyBytes() {
		ByteBuffer buffer = ByteBuffer.allocate( getBodySize() );
		buffer.putShort( (short)getErrorCode() );
		buffer.put( Encode.stringable( fServiceTypeList ) );
		return buffer.array();
	}

	@Override
	public int getBodySize() {
		//Bytes for Error Code
		int size = 2;
		
		//Bytes for the Service Type List
		size += Encode.getStringableSize( fServiceTypeList );
		
		return size;
	}
	
	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		map.put( MessageConst.ERROR_CODE, Integer.toString( getErrorCode() ) );
		map.put( MessageConst.SERVICE_TYPES, fServiceTypeList.toString() );
		return map;
	}
	
	@Override
	public void validate() throws SlpException {
	}
}
