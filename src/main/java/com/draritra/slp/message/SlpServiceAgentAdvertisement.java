/*
 * Decodes a service agent advertisement. The fields arrive in this order: agent URL, scopes,
 * attributes and authentication blocks, after which validate is called. The host name is taken
 * from the URL, and an empty scope list is a parse error. Encoding is not implemented, though
 * getBodySize still sums the wire fields. getAuthData lays out the bytes to be verified for one
 * authentication block.
 */
package com.draritra.slp.message;

import com.draritra.slp.AuthenticationBlock;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.AdvertisementMessage;
import com.draritra.slp.message.support.MessageConst;

import java.nio.ByteBuffer;

public final class SlpServiceAgentAdvertisement extends AdvertisementMessage {

    public SlpServiceAgentAdvertisement(SlpMessageHeader header, ByteBuffer buffer) throws SlpParseException, SlpAuthenticationException {
        super(header);

        String url = Decode.string(buffer);
        setServiceUrl(new SlpServiceUrl(url));
        if (!"".equals(url)) {
            // Keeps the text after the two-character SLASHSLASH marker, and the next step cuts it
            // at the first COLON, leaving just the host; an empty URL skips this.
            String hostname = url.substring(url.indexOf(MessageConst.SLASHSLASH) + 2, url.length());
            int pos = hostname.indexOf(MessageConst.COLON);
            if (pos > -1) {
                hostname = hostname.substring(0, pos);
            }
            setHostname(hostname);
        }

        setScopes(Decode.stringList(buffer));
        if (getScopes().isEmpty()) {
        	throw new SlpParseException("Received a service agent advertisement with and empty scope list." );
        }
        setAttributes(Decode.stringList(buffer));
        setAuthenticationBlocks(AuthenticationBlock.parse(getProperties(), buffer));
        validate();
    }

    @Override
    public byte[] getBodyBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBodySize() {
        // Unlike the directory agent form there is no error code or boot timestamp; the 1 is the
        // block count byte.
        return Encode.getSize(getServiceUrl().toString()) +
                   Encode.getSize(getScopes()) +
                   Encode.getSize(getAttributes()) +
                   1 +
                   AuthenticationBlock.getSize(getAuthenticationBlocks());
    }

    @Override
	protected byte[] getAuthData(AuthenticationBlock authBlock) {
		// Signed layout: block SPI, URL, scopes, attributes and the block's 4-byte expiry
		// timestamp.
		ByteBuffer buffer = ByteBuffer.allocate(getAuthDataSize(authBlock))
				.put(Encode.string(authBlock.getSecurityParameterIndex()))
				.put(Encode.string(getServiceUrl().toString()))
				.put(Encode.string(getScopes()))
				.put(Encode.string(getAttributes()))
				.putInt(authBlock.getExpiresTimestamp());
		return buffer.array();
	}

	private int getAuthDataSize(AuthenticationBlock authBlock) {
		return Encode.getSize(authBlock.getSecurityParameterIndex())
				+ Encode.getSize(getServiceUrl().toString())
				+ Encode.getSize(getScopes())
				+ Encode.getSize(getAttributes())
				+ 4;
	}

}
