/*
 * Decodes a directory agent advertisement. The fields arrive in this order: error code, stateless
 * boot timestamp, agent URL, scopes, attributes, the agent's SPI and the authentication blocks,
 * after which validate is called. The host name is lifted from the URL while decoding, and an
 * empty scope list is rejected as a parse error. Only decoding is implemented: getBodySize still
 * sums the wire fields, but getBodyBytes throws UnsupportedOperationException. getAuthData lays
 * out the bytes to be verified for one authentication block.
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
import java.util.Map;

public final class SlpDirectoryAgentAdvertisement extends AdvertisementMessage {

    private int fStatelessBootTimestamp;
    private String fSecurityParameterIndex;

    public SlpDirectoryAgentAdvertisement(SlpMessageHeader header, ByteBuffer buffer) throws SlpParseException, SlpAuthenticationException {
        super(header);
        setErrorCode(buffer.getShort());
        fStatelessBootTimestamp = buffer.getInt();
        String url = Decode.string(buffer);
        setServiceUrl(new SlpServiceUrl(url));
		// An empty URL skips the host name step and leaves the host name unset.
		if (!"".equals(url))
		{
			// Takes the text after the SLASHSLASH marker by skipping its two characters; if the
			// marker is absent, indexOf gives -1 and only the first character is dropped.
			String hostname = url.substring(url.indexOf(MessageConst.SLASHSLASH) + 2, url.length());
			int pos = hostname.indexOf(MessageConst.COLON);

			if (pos > -1) {
				// Drops everything from the first COLON on, so if the markers are '//' and ':',
				// the authority 'host:427' leaves 'host'.
				hostname = hostname.substring(0, pos);
			}
			setHostname(hostname);
		}

        setScopes(Decode.stringList(buffer));

        // A directory agent advertisement must name at least one scope.
        if (getScopes().isEmpty()) {
        	throw new SlpParseException("Received a d agent advertisement with and empty scope list." );
        }

        setAttributes(Decode.stringList(buffer));
        fSecurityParameterIndex = Decode.string(buffer);
        setAuthenticationBlocks(AuthenticationBlock.parse(getProperties(), buffer));
        // Called last, after every field that getAuthData reads has been decoded.
        validate();
    }

    public int getStatelessBootTimestamp() {
        return fStatelessBootTimestamp;
    }

    public String getSecurityParameterIndex() {
        return fSecurityParameterIndex;
    }

    @Override
    public byte[] getBodyBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getBodySize() {
        // Error code 2 bytes and boot timestamp 4 bytes, then the variable fields, 1 count byte
        // and the blocks.
        return 2 +
                   4 +
                   Encode.getSize(getServiceUrl().toString()) +
                   Encode.getSize(getScopes()) +
                   Encode.getSize(getAttributes()) +
                   Encode.getSize(fSecurityParameterIndex) +
                   1 +
                   AuthenticationBlock.getSize(getAuthenticationBlocks());
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put(MessageConst.ERROR_CODE, Integer.toString(getErrorCode()));
        map.put(MessageConst.STATELESS_BOOT_TIMESTAMP, Integer.toString(fStatelessBootTimestamp));
        map.put(MessageConst.SECURITY_PARAMETER_INDEX, fSecurityParameterIndex);
        return map;
    }

    @Override
	protected byte[] getAuthData(AuthenticationBlock authBlock) {
		// Signed layout: block SPI, boot timestamp, URL, scopes, attributes, the advertised SPI
		// and the block's expiry timestamp, sized exactly by getAuthDataSize.
		ByteBuffer buffer = ByteBuffer.allocate(getAuthDataSize(authBlock))
				.put(Encode.string(authBlock.getSecurityParameterIndex()))
				.putInt(fStatelessBootTimestamp)
				.put(Encode.string(getServiceUrl().toString()))
				.put(Encode.string(getScopes()))
				.put(Encode.string(getAttributes()))
				.put(Encode.string(fSecurityParameterIndex))
				.putInt(authBlock.getExpiresTimestamp());
		return buffer.array();
	}

	private int getAuthDataSize(AuthenticationBlock authBlock) {
		return Encode.getSize(authBlock.getSecurityParameterIndex())
				+ 4
				+ Encode.getSize(getServiceUrl().toString())
				+ Encode.getSize(getScopes())
				+ Encode.getSize(getAttributes())
				+ Encode.getSize(fSecurityParameterIndex)
				+ 4;
	}

}
