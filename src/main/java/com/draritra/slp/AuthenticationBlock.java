package com.draritra.slp;

import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.support.MessageEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An authentication block is laid out as BSD, total length, expires timestamp, SPI string, then
 * signature. Parsing and encoding use that same order. Only the DSA descriptor is accepted.
 */
public final class AuthenticationBlock extends Configured implements MessageEncoder {

    /**
     * Authentication block for DSA block structure descriptor.
     */
    public final static short BSD_DSA = 0x02;
    /**
     * Logging interface.
     */
    private final static Logger LOG = Logger.getLogger(AuthenticationBlock.class.getCanonicalName());
    /**
     * SHA1 with DSA signature algorithm identifier.
     */
    private final static String SHA1_DSA = "SHA1withDSA";
    /**
     * Log message for signing a configured SPI.
     */
    private final static String LOG_SIGNING = "Signing with SPI: ";
    /**
     * Expires timestamp in seconds.
     */
    private int fExpiresTimestamp;
    /**
     * Final signature bytes.
     */
    private byte[] fSignatureBytes;
    /**
     * Security Parameter Index.
     */
    private String fSecurityParameterIndex;

    /**
     * Returns the set of authentication blocks parsed from the byte buffer.
     *
     * @param properties configuration
     * @param input      to parse from
     * @return array of authentication blocks parsed from the byte buffer
     * @throws SlpAuthenticationException thrown if unable to parse the authentication buffer
     */
    public static AuthenticationBlock[] parse(SlpProperties properties, ByteBuffer input) throws SlpAuthenticationException {
        List<AuthenticationBlock> blocks = new ArrayList<AuthenticationBlock>();
        // The block count is one byte read ahead of the blocks. It is widened to short before the
        // loop.
        short numBlocks = input.get();
        for (int i = 0; i < numBlocks; i++) {
            short blockStructureDescriptor = input.getShort();
            // Masking reads the length as unsigned, so lengths above 32767 do not turn negative.
            int authBlockSize = input.getShort() & 0xFFFF;
            int timestamp = input.getInt();
            String spi = Decode.string(input);
            // The signature takes whatever the block length leaves after the fixed fields and the
            // encoded SPI. For example, a 60-byte block with an SPI encoding to 5 bytes leaves 60
            // - 2 - 2 - 4 - 5 = 47 signature bytes.
            int signatureSize = getSignatureSize(authBlockSize, spi);
            // The size is checked before allocating, so a length that is negative or larger than
            // the remaining input ends in an authentication error rather than a buffer read
            // failure.
            if (signatureSize < 0 || signatureSize > input.remaining()) {
                throw new SlpAuthenticationException("Invalid authentication block size `" + authBlockSize + "`.");
            }
            byte[] signature = new byte[signatureSize];
            input.get(signature);
            // A non-null signature is passed, so no signing happens here and signableData is
            // ignored.
            AuthenticationBlock authBlock = new AuthenticationBlock(properties, blockStructureDescriptor, spi, timestamp, null, signature);
            blocks.add(authBlock);
        }
        // Blocks are always read first, so the buffer position ends past them even when they are
        // then discarded.
        if (!properties.getSecurityEnabled()) {
            //Support basic SLP clients by ignoring any authentication blocks
            return new AuthenticationBlock[0];
        }
        return blocks.toArray(new AuthenticationBlock[0]);
    }

    /**
     * Returns the summed size of all the authentication blocks.
     *
     * @param authBlocks to pull size from
     * @return summed size of all authentication blocks
     */
    public static int getSize(AuthenticationBlock[] authBlocks) {
        int size = 0;
        for (AuthenticationBlock authBlock : authBlocks) {
            size += authBlock.getSize();
        }
        return size;
    }

    /**
     * Returns the size of the signature.
     *
     * @param authBlockSize interim signature size prior to subtracting required bytes
     * @param spi           String Security Parameter Index used to create the signature
     * @return the size of the signature
     */
    private static int getSignatureSize(int authBlockSize, String spi) {
        // This layout must mirror getSize. A change to either one must change both.
        return authBlockSize
            - 2 //BSD
            - 2 //Length
            - 4 //Expires timestamp
            - Encode.getSize(spi);
    }

    //CHECKSTYLE:OFF
    public AuthenticationBlock(SlpProperties configuration, short blockStructureDescriptor, String spi, int timestamp, byte[] signableData, byte[] signature) throws SlpAuthenticationException {
        //CHECKSTYLE:ON
        super(configuration);
        // Any descriptor other than BSD_DSA is refused, both for parsed and for newly built
        // blocks.
        switch (blockStructureDescriptor) {
            case BSD_DSA:
                break;
            default:
                throw new SlpAuthenticationException("BSD `" + blockStructureDescriptor + "` is not supported.");
        }
        fExpiresTimestamp = timestamp;
        fSecurityParameterIndex = spi;
        // The SPI is assigned first because createSignature looks up the private key by it. A
        // given signature is kept as is.
        fSignatureBytes = (signature != null) ? signature : createSignature(signableData);
    }

    /**
     * Returns the security parameter index.
     *
     * @return the security parameter index
     */
    public String getSecurityParameterIndex() {
        return fSecurityParameterIndex;
    }

    /**
     * Returns the expires timestamp in seconds.
     *
     * @return the expires timestamp in seconds
     */
    public int getExpiresTimestamp() {
        return fExpiresTimestamp;
    }

    /**
     * Validates the signature.
     *
     * @param input bytes of the original signed content
     * @throws SlpAuthenticationException thrown if the signature is invalid
     */
    public void validate(byte[] input) throws SlpAuthenticationException {
        try {
            // The public key is looked up by this block's SPI. A verify result of false also ends
            // in SlpAuthenticationException.
            PublicKey publicKey = getProperties().getPublicKey(fSecurityParameterIndex);
            Signature dsa = Signature.getInstance(SHA1_DSA);
            dsa.initVerify(publicKey);// initialize the data with the PublicKey
            dsa.update(input);
            if (dsa.verify(fSignatureBytes)) {
                LOG.finest("Verified with SPI: " + fSecurityParameterIndex);
            } else {
                LOG.finest("Verification failed with SPI: " + fSecurityParameterIndex);
                throw new SlpAuthenticationException("Unable to verify public key signature.");
            }
        } catch (InvalidKeyException e) {
            throw new SlpAuthenticationException(e);
        } catch (GeneralSecurityException e) {
            throw new SlpAuthenticationException(e);
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new SlpAuthenticationException(e);
        }
    }

    @Override
    public byte[] getBytes() {
        // The length field holds the whole block size, the same value parse reads back. The short
        // cast keeps only the low 16 bits.
        ByteBuffer buffer = ByteBuffer.allocate(getSize())
            .putShort(BSD_DSA)
            .putShort((short) getSize())
            .putInt(fExpiresTimestamp)
            .put(Encode.string(fSecurityParameterIndex))
            .put(fSignatureBytes);
        return buffer.array();
    }

    @Override
    public int getSize() {
        // This is the total block length on the wire, and it is also written as the length field.
        return 2 //BSD
            + 2 //Length
            + 4 //Expires timestamp
            + Encode.getSize(fSecurityParameterIndex)
            + fSignatureBytes.length;
    }

    /**
     * Creates and returns the signature.
     *
     * @param input bytes of the original signed content
     * @return the authenticator as a byte array
     * @throws SlpAuthenticationException thrown if unable to create the authenticator
     */
    private byte[] createSignature(byte[] input) throws SlpAuthenticationException {
        try {
            PrivateKey privateKey = getProperties().getPrivateKey(fSecurityParameterIndex);
            LOG.finest(LOG_SIGNING + fSecurityParameterIndex);
            Signature dsa = Signature.getInstance(SHA1_DSA);
            dsa.initSign(privateKey);
            dsa.update(input);
            return dsa.sign();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new SlpAuthenticationException(e);
        } catch (GeneralSecurityException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new SlpAuthenticationException(e);
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new SlpAuthenticationException(e);
        }
    }
}
