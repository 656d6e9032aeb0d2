package com.draritra.slp;

/**
 * Exception others can throw to identify the failed interaction in SLP.
 */
public class SlpException extends Exception {

    /**
     * Request key label.
     */
    private final static String REQUEST = " Request: ";
    /**
     * Reply key label.
     */
    private final static String REPLY = ", Reply: ";
    /**
     * Message key label.
     */
    private final static String MESSAGE = "Message: ";
    /**
     * Generic null value.
     */
    private final static String NULL = "null";
    /**
     * Request sent.
     */
    private SlpMessage fRequest;
    /**
     * Reply received.
     */
    private SlpMessage fReply;
    /**
     * Indicates if both request and response messages should be written.
     */
    private boolean fDuplex;
    /**
     * Whether to write messages.
     */
    private boolean fHasMessage;

    /**
     * Public Constructor.
     * Chaining constructors.
     *
     * @param msg     message to embed in this exception.
     * @param request message sent
     * @param reply   message received.
     * @param cause   throwable cause.
     */
    public SlpException(String msg, SlpMessage request, SlpMessage reply, Throwable cause) {
        super(msg, cause);
        fRequest = request;
        fReply = reply;
        fHasMessage = true;
        fDuplex = true;
    }

    /**
     * Public Constructor.
     * Chaining constructors.
     *
     * @param request message sent
     * @param reply   message received.
     * @param cause   throwable cause.
     */
    public SlpException(SlpMessage request, SlpMessage reply, Throwable cause) {
        super(cause);
        fRequest = request;
        fReply = reply;
        fHasMessage = true;
        fDuplex = true;
    }

    /**
     * Public Constructor.
     * Chaining constructors.
     *
     * @param msg     message to embed in this exception.
     * @param slpMessage message received.
     * @param cause   throwable cause.
     */
    public SlpException(String msg, SlpMessage slpMessage, Throwable cause) {
        // In the single-message form fDuplex stays false, so toString prints only the "Message: "
        // label.
        super(msg, cause);
        fRequest = slpMessage;
        fReply = null;
        fHasMessage = true;
    }

    /**
     * Public Constructor.
     * Chaining constructors.
     *
     * @param msg message to embed in this exception.
     */
    public SlpException(String msg) {
        // No messages are attached, so toString returns the plain detail message unless setRequest
        // or setMessages is called later.
        super(msg);
        fRequest = null;
        fReply = null;
    }

    /**
     * Public Constructor.
     * Chaining constructors.
     *
     * @param cause throwable cause.
     */
    public SlpException(Throwable cause) {
        super(cause);
        fRequest = null;
        fReply = null;
    }

    /**
     * Public Constructor.
     * Chaining constructors.
     *
     * @param msg   message to embed in this exception.
     * @param cause throwable cause
     */
    public SlpException(String msg, Throwable cause) {
        super(msg, cause);
        fRequest = null;
        fReply = null;
    }

    /**
     * Set the sent SLP message.
     *
     * @param message sent
     */
    public void setRequest(SlpMessage message) {
        // Only fHasMessage is set here, so output stays single-message unless duplex was already
        // on.
        fRequest = message;
        fHasMessage = true;
    }

    /**
     * Set the messages sent and received over the wire. If either request or reply is not set then null is sent.
     *
     * @param request sent
     * @param reply   received
     */
    public void setMessages(SlpMessage request, SlpMessage reply) {
        // This switches to duplex output even when request or reply is null. Nulls print as
        // "null".
        fRequest = request;
        fReply = reply;
        fHasMessage = true;
        fDuplex = true;
    }

    @Override
    public String toString() {

        // Without attached messages the result is getMessage itself, which may be null; with them a
        // null detail message prints as "null".
        if (!fHasMessage && !fDuplex) {
            return super.getMessage();
        }
        StringBuilder buffer = new StringBuilder(String.valueOf(super.getMessage()));

        // Duplex takes precedence: both labels are printed whenever both flags are set.
        if (fHasMessage && fDuplex) {
            //Print the events received and sent over the wire if available
            buffer.append(REQUEST).append((fRequest == null) ? NULL : fRequest.toString());
            buffer.append(REPLY).append((fReply == null) ? NULL : fReply.toString());
        } else if (fHasMessage) {
            buffer.append(MESSAGE).append((fRequest == null) ? NULL : fRequest.toString());
        }
        return buffer.toString();
    }
}
