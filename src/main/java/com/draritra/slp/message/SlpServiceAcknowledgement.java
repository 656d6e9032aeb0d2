/*
 * Carries a service acknowledgement, whose body is only a 2-byte error code; it is either built
 * from the request it answers with a chosen code, or decoded from a buffer.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessage;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.message.base.ReplyMessage;
import com.draritra.slp.message.support.MessageConst;

import java.nio.ByteBuffer;
import java.util.Map;

public final class SlpServiceAcknowledgement extends ReplyMessage {

    public SlpServiceAcknowledgement(SlpMessage request, int errorCode) {
        super(request);
        setErrorCode(errorCode);
    }

    public SlpServiceAcknowledgement(SlpMessageHeader header, ByteBuffer buffer) {
        super(header);
        setErrorCode(buffer.getShort());
    }

    @Override
    public byte[] getBodyBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getBodySize())
                .putShort((short) getErrorCode());
        return buffer.array();
    }

    @Override
    public int getBodySize() {
        return 2;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put(MessageConst.ERROR_CODE, Integer.toString(getErrorCode()));
        return map;
    }

    @Override
	public void validate() throws SlpException {
    }
}
