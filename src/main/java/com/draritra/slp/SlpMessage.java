package com.draritra.slp;

import com.draritra.slp.message.support.MessageEncoder;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Defines a common interface for implementations of all SLP messages to extend.
 */
public abstract class SlpMessage extends Configured implements MessageEncoder {

    /**
     * Left container notation.
     */
    private final static char LEFT_PARENTHESIS = '(';
    /**
     * Right container notation.
     */
    private final static char RIGHT_PARENTHESIS = ')';
    /**
     * Common header shared by all SLP Messages.
     */
    private SlpMessageHeader fHeader;

    /**
     * Default constructor.
     *
     * @param properties to pull parsing and access information from.
     */
    public SlpMessage(SlpProperties properties) {
        super(properties);
        // The header reads this message's properties and class to pick its type. Subclass fields
        // are not yet assigned at this point, but the type lookup uses only instanceof.
        fHeader = new SlpMessageHeader(this);
    }

    /**
     * Default constructor to be called from implementing classes.
     *
     * @param header common header
     */
    protected SlpMessage(SlpMessageHeader header) {
        // Parsed messages take their properties from the header they were parsed with.
        super(header.getProperties());
        fHeader = header;
    }

    @Override
    public final byte[] getBytes() {
        // The buffer is sized by getSize, which is the header plus getBodySize. getBodyBytes must
        // return exactly that many bytes, or put overflows.
        ByteBuffer buffer = ByteBuffer.allocate(getSize())
            .put(fHeader.getBytes())
            .put(getBodyBytes());
        return buffer.array();
    }

    /**
     * Returns the common header.
     *
     * @return the common header
     */
    public final SlpMessageHeader getHeader() {
        return fHeader;
    }

    @Override
    public final int getSize() {
        return fHeader.getSize() + getBodySize();
    }

    @Override
    public final String toString() {
        // A null header is treated like an unset transaction id.
        int transactionId = (fHeader != null) ? getHeader().getTransactionId() : 0;
        //Print the key value map only if the transaction id is not set
        if (transactionId == 0) {
            // Zero means no id has been assigned yet, so the full header map is printed. Otherwise
            // a short form such as SlpServiceRequest(42) is used.
            return toMap().toString();
        }
        //Use the character container notations instead when logging the transaction id is set
        StringBuilder buffer = new StringBuilder(this.getClass().getSimpleName())
            .append(LEFT_PARENTHESIS)
            .append(transactionId)
            .append(RIGHT_PARENTHESIS);
        return buffer.toString();
    }

    /**
     * Returns a map containing header fields.
     *
     * @return map containing header fields.
     */
    public Map<String, String> toMap() {
        return fHeader.toStringMap();
    }

    /**
     * Returns the bytes of the portion of the body of the message after the header.
     *
     * @return the bytes of the portion of the body of the message after the header
     */
    public abstract byte[] getBodyBytes();

    /**
     * Returns the size of the portion of the body of the message after the header.
     *
     * @return the size of the portion of the body of the message after the header
     */
    public abstract int getBodySize();

    /**
     * Throws an SlpException if the message URL entry, service type, or scope string does not match configured values
     * or prototype assumptions used by this message for validation.
     *
     * @throws SlpException thrown if the message contains invalid value for parsing
     */
    public abstract void validate() throws SlpException;
}
