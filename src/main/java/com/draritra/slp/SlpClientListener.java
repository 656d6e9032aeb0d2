package com.draritra.slp;

/**
 * Listener interface.
 */
public interface SlpClientListener {

    /**
     * This is called back after attempting to send the message.
     *
     * @param client  calling to report success or failure of the send
     * @param message sent or failed to be sent
     * @param error   encountered, if null, then no errors
     */
    void onSend(SlpClient client, SlpMessage message, SlpException error);

    /**
     * This is called back for each message received.
     *
     * @param client  calling
     * @param message received
     * @param bytes   received
     * @param error   triggered as a result of processing the packet bytes, if null then no errors encountered
     */
    void onReceive(SlpClient client, SlpMessage message, byte[] bytes, SlpException error);
}
