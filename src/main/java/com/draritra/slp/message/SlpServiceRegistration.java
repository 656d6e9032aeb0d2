/*
 * Carries a service registration made of a service URL entry, the service type, scopes, attributes
 * and a trailing set of authentication blocks over the attributes. A registration is either built
 * locally and then signed, or decoded from a buffer; decoding does not call validate. sign must
 * run before encoding for any blocks to be written, and it signs both the URL entry and the
 * attribute list. getBodySize and getBodyBytes must cover the same fields, because the body buffer
 * is allocated at exactly the computed size.
 */
package com.draritra.slp.message;

import com.draritra.slp.AuthenticationBlock;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceType;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.RegistrationRequestMessage;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class SlpServiceRegistration extends RegistrationRequestMessage {

    private SlpServiceType fServiceType;
    private AuthenticationBlock[] fAuthenticationBlocks;

    public SlpServiceRegistration(SlpProperties configuration, SlpServiceUrl serviceUrl, SlpServiceType type, List<String> scopes, Map<String, String> attributes) {

        super(configuration, scopes, serviceUrl, attributes);

        // A missing service type is rejected here because both getBodySize and getBodyBytes call
        // its toString.
        if (type == null) {
            throw new IllegalArgumentException("Service type not specified.");
        }

        setServiceUrl(serviceUrl);
        fServiceType = type;
        setScopes(scopes);
        setAttributes(attributes);
        // Starts unsigned, so until sign runs the body ends with a zero count byte.
        fAuthenticationBlocks = new AuthenticationBlock[0];
    }

    public SlpServiceRegistration(SlpMessageHeader header, ByteBuffer buffer) throws SlpAuthenticationException, SlpParseException {
        super(header);
        setServiceUrl(new SlpServiceUrl(getProperties(), buffer));
        fServiceType = new SlpServiceType(buffer);
        setScopes(Decode.stringList(buffer));
        setAttributes(Decode.attributes(buffer));
        fAuthenticationBlocks = AuthenticationBlock.parse(getProperties(), buffer);
    }

    @Override
    public byte[] getBodyBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getBodySize())
        		.put(getServiceUrl().getBytes())
        		.put(Encode.string(fServiceType.toString()))
        		.put(Encode.string(getScopes()))
        		.put(Encode.string(getAttributes()))
                .put((byte) (fAuthenticationBlocks.length & 0xFF));
        for (AuthenticationBlock authBlock : fAuthenticationBlocks) {
            buffer.put(authBlock.getBytes());
        }

        return buffer.array();
    }

    @Override
    public int getBodySize() {
        // the trailing 1 is the authentication block count byte
        int size = getServiceUrl().getSize() +
                   Encode.getSize(fServiceType.toString()) +
                   Encode.getSize(getScopes()) +
                   Encode.getSize(getAttributes()) +
                   1;

        for (AuthenticationBlock authBlock : fAuthenticationBlocks) {
            size += authBlock.getSize();
        }

        return size;
    }

    public void sign(List<String> spiList) throws SlpAuthenticationException, SlpParseException {

        // The URL entry is signed first; if that throws, the existing blocks are left unchanged.
        getServiceUrl().sign(getProperties(), spiList);
        fAuthenticationBlocks = new AuthenticationBlock[spiList.size()];

        for (int i = 0; i < spiList.size(); i++) {
        	// set the current time in seconds
        	int timestamp = (int) (System.currentTimeMillis() / 1000);
            String spi = spiList.get(i);
            byte[] signableData = getAuthData(spi, timestamp);
            fAuthenticationBlocks[i] = new AuthenticationBlock(getProperties(), AuthenticationBlock.BSD_DSA, spi, timestamp, signableData, null);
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
	public void validate() throws SlpAuthenticationException {
		if (getProperties().getSecurityEnabled()) {
			boolean authenticated = false;
			for (AuthenticationBlock authBlock : fAuthenticationBlocks) {
				try {
					// Rebuilds the SPI, attributes and timestamp from the block; a block that
					// fails is skipped and the next one is tried.
					authBlock.validate(getAuthData(authBlock
							.getSecurityParameterIndex(), authBlock
							.getExpiresTimestamp()));
					authenticated = true;
					break;
				} catch (SlpAuthenticationException e) { /* ignore */
				}
			}

			if (authenticated)
				return;

			// Reached when no block matched, including when there are no blocks at all.
			throw new SlpAuthenticationException(this);
		}
	}


	/**
	 * Only the SPI, attributes and timestamp are covered here; the URL entry is signed separately
	 * through its own sign call.
	 */
	private byte[] getAuthData(String securityParameterIndex, int timestamp) {
		ByteBuffer buffer = ByteBuffer
				.allocate(getAuthDataSize(securityParameterIndex))
				.put(Encode.string(securityParameterIndex))
				.put(Encode.string(getAttributes()))
				.putInt(timestamp);

		return buffer.array();
	}

	private int getAuthDataSize(String spi) {
		return Encode.getSize(spi)
				+ Encode.getSize(getAttributes())
				+ 4;
	}

}
