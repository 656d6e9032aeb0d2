/*
 * Maps message objects to their wire type and turns raw bytes back into typed SLP messages.
 * determineMessageType serves the sending side: SlpMessageHeader calls it while building a new
 * message, so the header records the right type. decode serves the receiving side. It reads the
 * common header from a buffer, then passes that header and the same buffer to the body constructor
 * chosen by the header's type, so body parsing resumes right after the header bytes.
 */
package com.draritra.slp;

import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.message.SlpAttributeReply;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpDirectoryAgentAdvertisement;
import com.draritra.slp.message.SlpServiceAcknowledgement;
import com.draritra.slp.message.SlpServiceAgentAdvertisement;
import com.draritra.slp.message.SlpServiceDeregistration;
import com.draritra.slp.message.SlpServiceRegistration;
import com.draritra.slp.message.SlpServiceReply;
import com.draritra.slp.message.SlpServiceRequest;
import com.draritra.slp.message.SlpServiceTypeReply;
import com.draritra.slp.message.SlpServiceTypeRequest;

import java.nio.ByteBuffer;

/**
 * Parses SLP messages of all types.
 */
public final class SlpMessageFactory {

    /**
     * Returns the type identifier for the passed message.
     *
     * @param message to determine the type identifier for
     * @return the type identifier for the passed message
     */
    public static SlpMessageType determineMessageType(SlpMessage message) {
        // Every branch below either assigns a value or throws, so the method never returns null.
        SlpMessageType type = null;

        // Branches are tested in order and the first instanceof match wins, so a message class
        // that extends another listed class must be tested before its parent.
        if (message instanceof SlpServiceRequest) {
            type = SlpMessageType.SERVICE_REQUEST;
        } else if (message instanceof SlpServiceReply) {
            type = SlpMessageType.SERVICE_REPLY;
        } else if (message instanceof SlpServiceRegistration) {
            type = SlpMessageType.SERVICE_REGISTRATION;
        } else if (message instanceof SlpServiceDeregistration) {
            type = SlpMessageType.SERVICE_DEREGISTRATION;
        } else if (message instanceof SlpServiceAcknowledgement) {
            type = SlpMessageType.SERVICE_ACKNOWLEDGEMENT;
        } else if (message instanceof SlpAttributeRequest) {
            type = SlpMessageType.ATTRIBUTE_REQUEST;
        } else if (message instanceof SlpAttributeReply) {
            type = SlpMessageType.ATTRIBUTE_REPLY;
        } else if (message instanceof SlpDirectoryAgentAdvertisement) {
            type = SlpMessageType.DIRECTORY_AGENT_ADVERTISEMENT;
        } else if (message instanceof SlpServiceTypeRequest) {
            type = SlpMessageType.SERVICE_TYPE_REQUEST;
        } else if (message instanceof SlpServiceTypeReply) {
            type = SlpMessageType.SERVICE_TYPE_REPLY;
        } else if (message instanceof SlpServiceAgentAdvertisement) {
            type = SlpMessageType.SERVICE_AGENT_ADVERTISEMENT;
        } else {
            // This is unchecked, so a new message class missing from this chain fails as soon as
            // its header is constructed, not when it is sent.
            throw new IllegalArgumentException("Unknown message class `" + message.getClass().getCanonicalName() + "`.");
        }
        return type;
    }

    /**
     * Parses and returns an SLP message of the passed type.
     *
     * @param properties configuration
     * @param bytes      to parse from
     * @return an instance of an SLP message with message type corresponding to the passed id
     * @throws SlpParseException thrown if unable to parse the input bytes
     */
    public static SlpMessage decode(SlpProperties properties, byte[] bytes) throws SlpParseException {
        // Wrapping shares the caller's array and starts at position 0, where the version byte is
        // expected.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // The header constructor advances the buffer past the header. It sits outside the try, so
        // header failures reach the caller as the header's own SlpParseException, without the
        // message-type prefix added below.
        SlpMessageHeader messageHeader = new SlpMessageHeader(properties, buffer);
        SlpMessage message = null;
        try {
            // Each body constructor reads from the buffer's current position, which the header
            // parse left at the first body byte.
            switch (messageHeader.getMessageType()) {
                case SERVICE_REQUEST:
                    message = new SlpServiceRequest(messageHeader, buffer);
                    break;
                case SERVICE_REPLY:
                    message = new SlpServiceReply(messageHeader, buffer);
                    break;
                case SERVICE_REGISTRATION:
                    message = new SlpServiceRegistration(messageHeader, buffer);
                    break;
                case SERVICE_DEREGISTRATION:
                    message = new SlpServiceDeregistration(messageHeader, buffer);
                    break;
                case SERVICE_ACKNOWLEDGEMENT:
                    message = new SlpServiceAcknowledgement(messageHeader, buffer);
                    break;
                case ATTRIBUTE_REQUEST:
                    message = new SlpAttributeRequest(messageHeader, buffer);
                    break;
                case ATTRIBUTE_REPLY:
                    message = new SlpAttributeReply(messageHeader, buffer);
                    break;
                case DIRECTORY_AGENT_ADVERTISEMENT:
                    message = new SlpDirectoryAgentAdvertisement(messageHeader, buffer);
                    break;
                case SERVICE_TYPE_REQUEST:
                    message = new SlpServiceTypeRequest(messageHeader, buffer);
                    break;
                case SERVICE_TYPE_REPLY:
                    message = new SlpServiceTypeReply(messageHeader, buffer);
                    break;
                case SERVICE_AGENT_ADVERTISEMENT:
                    message = new SlpServiceAgentAdvertisement(messageHeader, buffer);
                    break;
                // This throw is inside the try, so the catch below wraps it again and the type
                // appears in both messages.
                default:
                    throw new SlpParseException("Unsupported message type `" + messageHeader.getMessageType() + "`.");
            }
        } catch (Exception e) {
            // Catching Exception turns any body-parsing failure, checked or runtime, into one
            // SlpParseException. It names the message type, appends the cause's text and keeps the
            // cause.
            throw new SlpParseException("Unable to parse SLP response for message `" + messageHeader.getMessageType() + "`. " + e.getMessage(), e);
        }
        // Each case either assigns a message or throws, so the result here is never null.
        return message;
    }

}
