/*
 * Models an attribute request, which asks for a service URL's attributes within a set of scopes,
 * optionally limited to a tag list. It is either built locally, taking the configured SPI only
 * when security is enabled, or decoded from a buffer. Decoding reads the fields in the order
 * getBodyBytes writes them: previous responders, URL, scopes, tags, SPI. getBodySize must add up
 * the same five encodings, since the body buffer is allocated at exactly that size and a mismatch
 * would make a put overflow.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;
import com.draritra.slp.SlpMessageHeader;
import com.draritra.slp.SlpProperties;
import com.draritra.slp.SlpServiceUrl;
import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.base.RequestMessage;
import com.draritra.slp.message.support.MessageConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SlpAttributeRequest extends RequestMessage {

    /**
     * Shared empty tag list used when none is given; because it is unmodifiable, it cannot be
     * altered through one request and show up in another.
     */
    private static final List<String> DEFAULT_TAG_LIST = Collections.unmodifiableList(new ArrayList<String>());

    private SlpServiceUrl fServiceUrl;
    private List<String> fTagList;
    private String fSecurityParameterIndex;

    public SlpAttributeRequest(SlpProperties configuration, SlpServiceUrl serviceUrl, List<String> scopes,
                               List<String> tags) {
        super(configuration);
        setScopes(scopes);
        fServiceUrl = serviceUrl;
        // A null tag list becomes the empty default, so encoding and toMap never see null.
        fTagList = (tags != null) ? tags : DEFAULT_TAG_LIST;
        SlpProperties props = getProperties();
        fSecurityParameterIndex = (props.getSecurityEnabled()
                ? props.getSecurityParameterIndex()
                : "");
    }

    public SlpAttributeRequest(SlpProperties configuration, SlpServiceUrl serviceUrl) {
        this(configuration, serviceUrl, null, null);
    }

    public SlpAttributeRequest(SlpMessageHeader header, ByteBuffer buffer) throws SlpAuthenticationException, SlpParseException {
        super(header);
        // Fields are read in wire order; any change here must be mirrored in getBodyBytes and
        // getBodySize.
        setPreviousResponders(Decode.stringList(buffer));
        fServiceUrl = new SlpServiceUrl(Decode.string(buffer));
        setScopes(Decode.stringList(buffer));
        fTagList = Decode.stringList(buffer);
        fSecurityParameterIndex = Decode.string(buffer);
    }

    @Override
	public byte[] getBodyBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getBodySize())
                .put(Encode.string(getPreviousResponders()))
                .put(Encode.string(fServiceUrl.toString()))
                .put(Encode.string(getScopes()))
                .put(Encode.string(fTagList))
                .put(Encode.string(fSecurityParameterIndex));
        return buffer.array();
    }

    @Override
    public int getBodySize() {
        return Encode.getSize(getPreviousResponders())
                + Encode.getSize(fServiceUrl.toString())
                + Encode.getSize(getScopes())
                + Encode.getSize(fTagList)
                + Encode.getSize(fSecurityParameterIndex);
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put(MessageConst.SERVICE_URL, fServiceUrl.toString());
        map.put(MessageConst.TAGS, fTagList.toString());
        map.put(MessageConst.SECURITY_PARAMETER_INDEX, fSecurityParameterIndex);
        return map;
    }

    @Override
	public void validate() throws SlpException {
    }
}
