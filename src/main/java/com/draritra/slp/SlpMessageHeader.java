package com.draritra.slp;

import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.support.MessageConst;
import com.draritra.slp.message.support.MessageEncoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents the header required in all SLP message exchanges.
 */
public final class SlpMessageHeader extends Configured implements MessageEncoder {

    /**
     * Logging interface.
     */
    private final static Logger LOG = Logger.getLogger(SlpMessageHeader.class.getCanonicalName());
    /**
     * Service location message overflow value.
     */
    private final static int FLAG_OVERFLOW = 0x80;
    /**
     * Service location message fresh value.
     */
    private final static int FLAG_FRESH = 0x40;
    /**
     * Service location message request multicast flag.
     */
    private final static int FLAG_REQUEST_MCAST = 0x20;

    /**
     * Computes and returns the size of the message before parsing.
     *
     * @param input to peek from
     * @return the size of the message before parsing
     */
    public static int peekMessageSize(ByteBuffer input) {
        // This reads the 3-byte length at absolute index 2, after the version and type bytes,
        // without moving the caller's position. Any failure, such as input shorter than 5 bytes,
        // returns 0.
        try {
            ByteBuffer duplicate = input.asReadOnlyBuffer();
            duplicate.position(2);
            return Decode.triByteInt(duplicate);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Message that this header decorates.
     */
    private SlpMessage fMessage;
    /**
     * SLP version.
     */
    private int fVersion;
    /**
     * Message type.
     */
    private SlpMessageType fMessageType;
    /**
     * Unique transaction id for correlating requests and replies.
     */
    private int fTransactionId;
    /**
     * Message locale.
     */
    private Locale fLocale;
    /**
     * Whether the data message has exceeded the size of the output buffer.
     */
    private boolean fOverflow;
    /**
     * Whether the holder of the data has recently updated it.
     */
    private boolean fFresh;
    /**
     * Whether this is a multicast request.
     */
    private boolean fMulticast;
    /**
     * socket protocol for remote socket address.
     */
    public TransportProtocol fProtocol;

    /**
     * Default constructor for creating a new message to be sent.
     *
     * @param message to decorate
     */
    public SlpMessageHeader(SlpMessage message) {
        // An outgoing header has version 2, a type taken from the message class and a locale from
        // properties. Its transaction id stays 0 until set.
        super(message.getProperties());
        fMessage = message;
        fVersion = MessageConst.BYTE_VERSION_2;
        fMessageType = SlpMessageFactory.determineMessageType(fMessage);
        fLocale = getProperties().getLocale();
    }

    /**
     * Default constructor for parsing.
     *
     * @param property to pull parsing and access information from
     * @param input    the stream is set to the position of the first byte following this method execution
     * @throws SlpParseException thrown if unable to parse the message header
     */
    public SlpMessageHeader(SlpProperties property, ByteBuffer input) throws SlpParseException {
        super(property);
        try {
            fVersion = input.get();
            // For an SLPv1 message this reads one more byte and a signed short length, then skips
            // length - 4 bytes. For example, a length of 20 skips 16. It returns with type, id and
            // locale left unset.
            if (fVersion == 1) {
                //Parse until the next packet for highest compatibility
                input.get();
                int length = input.getShort();
                byte[] drop = new byte[length - 4];
                input.get(drop);
                LOG.warning("Dropped SLPv1 message.");
                return;
            }
            // Field order is version, type, 3-byte length, 2-byte flags, 3-byte extension offset,
            // 2-byte id, then locale. It must match getBytes.
            fMessageType = SlpMessageType.parse(input);
            //Message length is not needed here
            Decode.triByteInt(input);

            int flags = input.getShort();
            //Right shift 8 to drop the reserved bits
            flags = (flags >> 8);
            fOverflow = ((flags & FLAG_OVERFLOW) != 0);
            fFresh = ((flags & FLAG_FRESH) != 0);
            fMulticast = ((flags & FLAG_REQUEST_MCAST) != 0);

            //Next extension offset is ignored
            Decode.triByteInt(input);
            // The id is read unsigned, so ids above 32767 stay positive, matching the 1..65535
            // range from createTransactionId.
            fTransactionId = Decode.unsignedShort(input);
            fLocale = new Locale(Decode.string(input));
        } catch (SlpParseException e) {
            throw new SlpParseException("Failed to parse SLP message header.", e);
        } catch (RuntimeException e) {
            throw new SlpParseException("Failed to parse SLP message header.", e);
        }
    }

    /**
     * Returns the version number of the response, which must be 0x02.
     *
     * @return the version number of the response, which must be 0x02
     */
    public int getVersion() {
        return fVersion;
    }

    /**
     * Sets the version number as this header will be generic if SLPv2 changes or a minor release is made.
     *
     * @param versionNumber of this header
     */
    public void setVersion(int versionNumber) {
        fVersion = versionNumber;
    }

    /**
     * Returns the SLP message type.
     *
     * @return the SLP message type
     */
    public SlpMessageType getMessageType() {
        return fMessageType;
    }

    /**
     * Sets the message type.
     *
     * @param messageType new value
     */
    public void setMessageType(SlpMessageType messageType) {
        fMessageType = messageType;
    }

    /**
     * Returns the SLP message transaction id.
     *
     * @return the SLP message transaction id
     */
    public int getTransactionId() {
        return fTransactionId;
    }

    /**
     * Sets the SLP message transaction id.
     *
     * @param transactionId new value
     */
    public void setTransactionId(int transactionId) {
        fTransactionId = transactionId;
    }

    /**
     * Returns the header locale.
     *
     * @return the header locale
     */
    public Locale getLocale() {
        return fLocale;
    }

    /**
     * Sets the header locale.
     *
     * @param locale the locale for this header
     */
    public void setLocale(Locale locale) {
        fLocale = locale;
    }

    /**
     * Returns whether this is a multicast request.
     *
     * @return whether this is a multicast request
     */
    public boolean multicast() {
        return fMulticast;
    }

    /**
     * Sets whether this is a multicast request.
     *
     * @param multicast true is a multicast request
     */
    public void setMulticast(boolean multicast) {
        fMulticast = multicast;
    }

    /**
     * Returns whether the data message has exceeded the size of the output buffer.
     *
     * @return whether the data message has exceeded the size of the output buffer
     */
    public boolean overflow() {
        return fOverflow;
    }

    /**
     * Sets whether the data message has exceeded the size of the output buffer.
     *
     * @param overflow if the data message has exceeded the size of the output buffer
     */
    public void setOverflow(boolean overflow) {
        fOverflow = overflow;
    }

    /**
     * Returns whether the holder of the data has recently updated it.
     *
     * @return whether the holder of the data has recently updated it
     */
    public boolean fresh() {
        return fFresh;
    }

    /**
     * Sets whether the holder of the data has recently updated it.
     *
     * @param fresh if the holder of the data has recently updated it
     */
    public void setFresh(boolean fresh) {
        fFresh = fresh;
    }

    @Override
    public byte[] getBytes() {
        // The size comes from the whole message, which includes this header, and is written as the
        // 3-byte length.
        int bodySize = fMessage.getSize();
        byte flags = 0;
        // Registrations always carry the fresh flag.
        if (fMessageType == SlpMessageType.SERVICE_REGISTRATION) {
            flags |= FLAG_FRESH;
        }
        if (fMulticast) {
            flags |= FLAG_REQUEST_MCAST;
        }
        // fProtocol is public and set from outside this class. The overflow flag is considered
        // only for UDP, and only when the size exceeds getMTU.
        if (fProtocol == TransportProtocol.UDP) {
            //Check if this packet is too large for a safe UDP size
            if (bodySize > getProperties().getMTU()) {
                //Indicate an overflow is imminent
                flags |= FLAG_OVERFLOW;
            }
        }

        // The layout and sizes must match getSize. The transaction id is cast to short, so ids
        // above 32767 keep the same 16 bits on the wire.
        ByteBuffer buffer = ByteBuffer.allocate(getSize())
            .put(MessageConst.BYTE_VERSION_2) //Version is called out specifically, this could be ignored and eliminated as it is only 2
            .put(fMessageType.getByte())
            .put(Encode.triByteInt(bodySize))
            .put((byte) flags)
            .put(MessageConst.BYTE_ZERO) //Reuse the flags header space to exclude the reserved bits
            .put(MessageConst.BYTE_ZERO) //Extension bytes is not supported, thus are always 0
            .put(MessageConst.BYTE_ZERO)
            .put(MessageConst.BYTE_ZERO)
            .putShort((short) fTransactionId)
            .put(Encode.string(fLocale.getLanguage()));
        return buffer.array();
    }

    @Override
    public int getSize() {
        // The fixed part is 12 bytes, plus the encoded language string.
        int size = 1 //Version
            + 1 //Message type
            + 3 //Encode of message size (24 bits worth / 3 bytes)
            + 2 //Flags and reserved
            + 3 //Next extension offset
            + 2 //Transaction id
            + Encode.getSize(fLocale.getLanguage());
        return size;
    }

    @Override
    public String toString() {
        return toStringMap().toString();
    }

    /**
     * Returns a map containing the transaction id and locale.
     *
     * @return a map containing the transaction id and locale
     */
    /* default */
    Map<String, String> toStringMap() {
        Map<String, String> keyvalue = new HashMap<String, String>();
        keyvalue.put(MessageConst.XID, Integer.toString(getTransactionId()));
        keyvalue.put(MessageConst.LOCALE, String.valueOf(getLocale()));
        return keyvalue;
    }
}
