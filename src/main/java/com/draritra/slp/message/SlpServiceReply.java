/*
 * Carries a service reply made of an error code followed by a counted list of service URL entries,
 * each with its own authentication. It is either built from the answered request and a URL list,
 * or decoded from a buffer; decoding does not call validate. sign gives every URL entry the same
 * SPI list, and validate checks each entry in turn when security is enabled.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.message.base.ReplyMessage;
import com.draritra.slp.message.support.MessageConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SlpServiceReply extends ReplyMessage {

    private List<SlpServiceUrl> fServiceUrlList;

    public SlpServiceReply(SlpServiceRequest serviceRequest, List<SlpServiceUrl> serviceUrls) {
        super(serviceRequest);
        fServiceUrlList = serviceUrls;
    }

    public SlpServiceReply(SlpMessageHeader header, ByteBuffer buffer) throws SlpAuthenticationException, SlpParseException {
        super(header);
        setErrorCode(buffer.getShort());
        // A 2-byte count sets how many URL entries are parsed, and each entry reads its own bytes
        // from the buffer.
        short numServiceUrls = buffer.getShort();
        fServiceUrlList = new ArrayList<SlpServiceUrl>();
        for (int i = 0; i < numServiceUrls; i++) {
            fServiceUrlList.add(new SlpServiceUrl(getProperties(), buffer));
        }
    }

    public List<SlpServiceUrl> getServiceUrls() {
        return fServiceUrlList;
    }

    @Override
    public byte[] getBodyBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getBodySize());
        buffer.putShort((short) getErrorCode());
        // The list size is written as a short, matching the count read by the decoding
        // constructor.
        buffer.putShort((short) fServiceUrlList.size());
        for (SlpServiceUrl serviceUrl : fServiceUrlList) {
            buffer.put(serviceUrl.getBytes());
        }
        return buffer.array();
    }

    @Override
    public int getBodySize() {
        // 2 bytes of error code plus 2 bytes of count, so an empty list gives a 4-byte body.
        int size = 2 + 2;
        for (SlpServiceUrl serviceUrl : fServiceUrlList) {
            size += serviceUrl.getSize();
        }
        return size;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put(MessageConst.ERROR_CODE, Integer.toString(getErrorCode()));
        map.put(MessageConst.SERVICE_URLS, fServiceUrlList.toString());
        return map;
    }

    public void sign(String encodedSecurityParameterIndex) throws SlpException {
        // The SPI string is decoded into a list once and the same list is reused for every URL.
        List<String> securityParameterIndexList = Decode.stringList(encodedSecurityParameterIndex);
        for (SlpServiceUrl serviceUrl : fServiceUrlList) {
            serviceUrl.sign(getProperties(), securityParameterIndexList);
        }
    }

    /**
	 * Authenticate this message when security is enabled by validating the
	 * authentication of every service URL.
	 *
	 * @throws SlpException
	 */
	@Override
	public void validate() throws SlpException {
		if (getProperties().getSecurityEnabled()) {
			for (SlpServiceUrl serviceUrl : fServiceUrlList) {
				// If an entry's validate throws, the loop stops and later entries go unchecked.
				serviceUrl.validate();
			}
		}
	}
}
