package com.draritra.slp;

/**
 * The transport layer over which messages are sent.
 */
@SuppressWarnings("javadoc")
public enum TransportProtocol {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    TCP,
    UDP;
}
