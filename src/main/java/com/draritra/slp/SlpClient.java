package com.draritra.slp;

import com.draritra.slp.client.Client;
import com.draritra.slp.client.TransportClient;
import com.draritra.slp.client.tcp.TcpClient;
import com.draritra.slp.exception.SlpIoException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.message.SlpAttributeReply;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpServiceReply;
import com.draritra.slp.message.SlpServiceRequest;
import com.draritra.slp.message.SlpServiceTypeReply;
import com.draritra.slp.message.SlpServiceTypeRequest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Implementation of an SLP client.
 */
public final class SlpClient implements Client {

    /**
     * Maximum allowed value as an unsigned short.
     */
    private final static int MAX_UNSIGNED_SHORT = Short.MAX_VALUE * 2 + 1;
    /**
     * Last transaction id created by this client.
     */
    private static int fTransactionId = 0;
    /**
     * Properties to configure the stack.
     */
    private final SlpProperties fProperties;
    /**
     * Remote socket address to connect to.
     */
    private SocketAddress fSocketAddress;
    /**
     * Remote socket address transport protocol.
     */
    private TransportProtocol fProtocol;
    /**
     * Client connection to the socket address.
     */
    private TransportClient fClient;

    /**
     * Creates and returns the next client wide transaction id.
     *
     * @return the next client wide transaction id
     */
    public static synchronized int createTransactionId() {
        // The counter wraps from 65535 back to 1 and never returns 0, because a zero id marks a
        // header that still needs one. The counter is static, so all clients share the sequence.
        fTransactionId = (fTransactionId >= MAX_UNSIGNED_SHORT) ? 0x01 : fTransactionId + 1;
        return fTransactionId;
    }

    /**
     * Validates the reply received is valid for the request sent.
     *
     * @param reply  response to validate
     * @param expect expected class of the parsed message
     * @return the received reply
     * @throws SlpParseException thrown if the response class type is not compatible with the request type
     */
    private static SlpMessage validate(SlpMessage reply, Class<? extends SlpMessage> expect) throws SlpParseException {
        // This passes only when the reply's class is the expected class or one of its subtypes.
        if (!(expect.isAssignableFrom(reply.getClass()))) {
            throw new SlpParseException("Message `" + reply.getClass().getSimpleName() + "`, but expected class `" + expect.getSimpleName() + "` received ");
        }
        return reply;
    }

    /**
     * Public constructor.
     *
     * @param properties    properties to configure the stack
     * @param inetAddress   remote address to communicate with
     * @param port          port to communicate on the remote inet address
     * @param transportType protocol to use for packet transmission
     */
    public SlpClient(SlpProperties properties, InetAddress inetAddress, int port, TransportProtocol transportType) {
        fProperties = properties;
        fProtocol = transportType;
        fSocketAddress = new InetSocketAddress(inetAddress, port);
    }

    /**
     * Creates and returns a valid client of the correct IO transport.
     *
     * @return a valid client of the correct IO transport
     * @throws SlpIoException thrown if unable to create the client socket
     */
    private TransportClient getClient() throws SlpIoException {
        // A connection that is missing or no longer connected is replaced before the request is
        // sent.
        if (fClient == null || !fClient.connected()) {
            fClient = createClient();
        }
        return fClient;
    }

    /**
     * Creates and returns a new client connection to the configured socket address for the configured protocol.
     *
     * @return a new client connection to the configured socket address for the configured protocol
     * @throws SlpIoException thrown if unable to create the client socket
     */
    private TransportClient createClient() throws SlpIoException {
        // A TCP client is always created here. fProtocol is not consulted.
        return new TcpClient(this, fProperties, fSocketAddress);
    }

    @Override
    public void close() {
        if (fClient != null) {
            fClient.close();
            fClient = null;
        }
    }

    @Override
    public SlpMessage request(SlpMessage message) throws SlpException {
        SlpMessageHeader header = message.getHeader();
        // An id already set by the caller is kept. Only zero gets a fresh one.
        if (header.getTransactionId() == 0) {
            //Update the TID only if not set
            message.getHeader().setTransactionId(createTransactionId());
        }
        SlpMessage response = null;
        try {
            response = getClient().request(message);
        } catch (SlpException e) {
            close();
            e.setMessages(message, response);
            throw e;
        } catch (RuntimeException e) {
            close();
            throw new SlpException(message, response, e);
        }
        // Replies are matched to requests by transaction id. A reply with any other id is refused.
        if (message.getHeader().getTransactionId() != response.getHeader().getTransactionId()) {
            throw new SlpParseException("Received mismatched transaction ID. Request: " + message + " Reply: " + response);
        }
        return response;
    }

    public SlpServiceTypeReply request(SlpServiceTypeRequest message) throws SlpException {
        // The cast selects the generic request(SlpMessage) rather than recursing into this
        // overload.
        return (SlpServiceTypeReply) validate(request((SlpMessage) message), SlpServiceTypeReply.class);
    }

    public SlpServiceReply request(SlpServiceRequest message) throws SlpException {
        return (SlpServiceReply) validate(request((SlpMessage) message), SlpServiceReply.class);
    }

    public SlpAttributeReply request(SlpAttributeRequest message) throws SlpException {
        return (SlpAttributeReply) validate(request((SlpMessage) message), SlpAttributeReply.class);
    }

    @Override
    public void request(SlpMessage message, SlpClientListener listener) throws SlpException {
        SlpMessageHeader header = message.getHeader();
        if (header.getTransactionId() == 0) {
            //Update the TID only if not set
            message.getHeader().setTransactionId(createTransactionId());
        }
        try {
            getClient().request(message, listener);
        } catch (SlpException e) {
            close();
            // On the listener path the connection is also closed, but the original exception is
            // wrapped in a new SlpException.
            throw new SlpException(e);
        }
    }

}
