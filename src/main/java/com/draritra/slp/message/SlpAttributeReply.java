/*
 * Carries an attribute reply made of an error code, a map of attributes and a trailing set of
 * authentication blocks. A reply is either built from its request and an attribute map and then
 * optionally signed, or decoded from a buffer. Decoding runs validate before the constructor
 * returns. getBodySize and getBodyBytes must describe the same layout, because the body buffer is
 * allocated at exactly the computed size. sign and validate share one signed layout from
 * getAuthData: the SPI, the encoded attributes and a 4-byte timestamp.
 */
package com.draritra.slp.message;

import com.draritra.slp.AuthenticationBlock;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.ReplyMessage;
import com.draritra.slp.message.support.MessageConst;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class SlpAttributeReply extends ReplyMessage {

    private Map<String, String> fAttributeMap;
    private AuthenticationBlock[] fAuthenticationBlocks;

    public SlpAttributeReply(SlpAttributeRequest request, Map<String, String> attributes) {
        super(request);
        fAttributeMap = attributes;
        // Starts unsigned with an empty array, so encoding writes a block count of zero until sign
        // is called.
        fAuthenticationBlocks = new AuthenticationBlock[0];
    }

    public SlpAttributeReply(SlpMessageHeader header, ByteBuffer buffer)
			throws SlpAuthenticationException {
        super(header);
        setErrorCode(buffer.getShort());
        fAttributeMap = Decode.attributes(buffer);
        fAuthenticationBlocks = AuthenticationBlock.parse(getProperties(), buffer);
        // Runs after every field is decoded, so a reply that fails authentication while security
        // is enabled makes the constructor throw.
        validate();
    }

    public Map<String, String> getAttributes() {
    	return fAttributeMap;
    }

    @Override
    public byte[] getBodyBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getBodySize())
        		.putShort((short) getErrorCode())
        		.put(Encode.string(fAttributeMap))
                .put((byte) fAuthenticationBlocks.length);

        for (AuthenticationBlock authBlock : fAuthenticationBlocks) {
            buffer.put(authBlock.getBytes());
        }

        return buffer.array();
    }

    @Override
    public int getBodySize() {
    	// 2 bytes of error code, the encoded attributes and 1 count byte; with no blocks the body
    	// is 3 bytes plus the attribute encoding.
    	int size = 2 + Encode.getSize(fAttributeMap) + 1;

    	for (AuthenticationBlock authBlock : fAuthenticationBlocks) {
    		size += authBlock.getSize();
    	}

    	return size;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put(MessageConst.ERROR_CODE, Integer.toString(getErrorCode()));
        map.put(MessageConst.ATTRIBUTES, fAttributeMap.toString());
        return map;
    }

    public void sign(String encodedSecurityParameterIndex)
            throws SlpAuthenticationException {
        List<String> spiList = Decode.stringList(encodedSecurityParameterIndex);
        // Replaces any earlier blocks with one block per SPI in the decoded list; an empty list
        // leaves no blocks.
        fAuthenticationBlocks = new AuthenticationBlock[spiList.size()];

        for (int i = 0; i < spiList.size(); i++) {

        	// set the current time in seconds
        	int timestamp = (int) (System.currentTimeMillis() / 1000);
            String spi = spiList.get(i);
            byte[] data = getAuthData(spi, timestamp);
            fAuthenticationBlocks[i] = new AuthenticationBlock(getProperties(),
            		AuthenticationBlock.BSD_DSA, spi, timestamp, data, null);
        }
    }

	/**
	 * Authenticate this message when security is enabled; the message is
	 * accepted as soon as one Authentication Block validates, otherwise an
	 * Authentication Exception is thrown.
	 *
	 * @throws SlpAuthenticationException
	 */
	@Override
	public void validate()
			throws SlpAuthenticationException {

		if (getProperties().getSecurityEnabled()) {

			boolean authenticated = false;

			for (AuthenticationBlock authBlock : fAuthenticationBlocks) {

				try {

					// Rebuilds the signed bytes from this block's own SPI and timestamp; a failing
					// block only moves the loop on to the next one.
					authBlock.validate(getAuthData(
							authBlock.getSecurityParameterIndex(),
							authBlock.getExpiresTimestamp()));

					authenticated = true;
					break;

				} catch (SlpAuthenticationException e) { /* ignore */ }
			}

			if (authenticated) {
				return;
			} else {
				throw new SlpAuthenticationException(this);
			}

		}
	}


	private byte[] getAuthData(String securityParameterIndex, int timestamp) {
		ByteBuffer buffer = ByteBuffer
				.allocate(getAuthDataSize(securityParameterIndex))
				.put(Encode.string(securityParameterIndex))
				.put(Encode.string(fAttributeMap))
				.putInt(timestamp);

		return buffer.array();
	}

	private int getAuthDataSize(String spi) {
		return Encode.getSize(spi)
				+ Encode.getSize(fAttributeMap)
				+ 4;
	}
}
