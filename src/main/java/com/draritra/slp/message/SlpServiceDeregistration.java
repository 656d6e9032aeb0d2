/*
 * Carries a service deregistration made of scopes, then a service URL entry with its own
 * authentication, then attributes. Signing and validation act only on that URL entry, and
 * validation is skipped when security is disabled. The body is written in the same order it is
 * decoded, and getBodySize sums the same three parts for the exact-size buffer.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.RegistrationRequestMessage;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public final class SlpServiceDeregistration extends RegistrationRequestMessage {

    public SlpServiceDeregistration(SlpProperties configuration, SlpServiceUrl serviceUrl, List<String> scopes, Map<String, String> attributes) {
        super(configuration, scopes, serviceUrl, attributes);
    }

    public SlpServiceDeregistration(SlpMessageHeader header, ByteBuffer buffer) throws SlpAuthenticationException, SlpParseException {
        super(header);
        setScopes(Decode.stringList(buffer));
        // The URL entry is parsed by SlpServiceUrl itself from the buffer, so its length is
        // whatever that entry encodes, unlike the plain string URL in the request types.
        setServiceUrl(new SlpServiceUrl(getProperties(), buffer));
        setAttributes(Decode.attributes(buffer));
    }

    @Override
    public byte[] getBodyBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getBodySize())
                .put(Encode.string(getScopes()))
                .put(getServiceUrl().getBytes())
                .put(Encode.string(getAttributes()));
        return buffer.array();
    }

    @Override
    public int getBodySize() {
        return Encode.getSize(getScopes()) +
                   getServiceUrl().getSize() +
                   Encode.getSize(getAttributes());
    }

    public void sign(List<String> spiList) throws SlpParseException, SlpAuthenticationException {
        // Signs the URL entry for every SPI in the list; the message itself holds no
        // authentication blocks.
        getServiceUrl().sign(getProperties(), spiList);
    }

    /**
	 * Authenticate this message when security is enabled by validating the
	 * service URL's authentication.
	 *
	 * @throws SlpParseException
	 * @throws SlpAuthenticationException
	 */
    @Override
	public void validate() throws SlpParseException, SlpAuthenticationException {
		if (getProperties().getSecurityEnabled()) {
			getServiceUrl().validate();

		}
    }

}
