/*
 * Maps each SLP function ID, the first byte read by parse, to a message-type constant that also
 * carries a short token name; getByte turns a constant back into that one byte.
 */
package com.draritra.slp;

import com.draritra.slp.exception.SlpParseException;

import java.nio.ByteBuffer;

public enum  SlpMessageType {
    SERVICE_REQUEST(1, "SrvRqst"),
    SERVICE_REPLY(2, "SrvRply"),
    SERVICE_REGISTRATION(3, "SrvReg"),
    SERVICE_DEREGISTRATION(4, "SrvDeReg"),
    SERVICE_ACKNOWLEDGEMENT(5, "SrvAck"),
    ATTRIBUTE_REQUEST(6, "AttrRqst"),
    ATTRIBUTE_REPLY(7, "AttrRply"),
    DIRECTORY_AGENT_ADVERTISEMENT(8, "DAAdvert"),
    SERVICE_TYPE_REQUEST(9, "SrvTypeRqst"),
    SERVICE_TYPE_REPLY(10, "SrvTypeRply"),
    SERVICE_AGENT_ADVERTISEMENT(11, "SAAdvert");
    
    /**
     * Reads one byte at the buffer's position and advances it; a byte with no matching ID, such as
     * 0 or 12, is rethrown as SlpParseException.
     */
    public static SlpMessageType parse(ByteBuffer input) throws SlpParseException {
        try {
            return valueOf(input.get()); // throws IllegalArgumentException;
        } catch (IllegalArgumentException exc) {
            throw new SlpParseException(exc);
        }
    }
    /**
     * Linear search over the eleven constants; any ID outside 1 to 11 throws.
     */
    public static SlpMessageType valueOf(int id) {
        for (SlpMessageType value : SlpMessageType.values()) {
            if (value.getFunctionId() == id)
                return value;
        }
        throw new IllegalArgumentException("Invalid SLP function ID `" + id + "`.");
    }
    
    private SlpMessageType(int id, String token) {
        fId = id;
        fToken = token;
    }
    private final int fId;
    public int getFunctionId() {
        return fId;
    }
    public byte getByte() {
        return (byte)(fId & 0xFF);
    }
    private final String fToken;
    public String getToken() {
        return fToken;
    }
}
