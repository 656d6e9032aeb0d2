package com.draritra.slp;

import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
import com.draritra.slp.message.support.MessageConst;
import com.draritra.slp.message.support.MessageEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A minimal representation of a Service Location Protocol service URL.
 */
@SuppressWarnings("javadoc")
public final class SlpServiceUrl implements MessageEncoder, Serializable {
  
  /**
   * Indicates no port number was supplied when constructing the
   * service URL object.
   */
  public static final int NO_PORT = 0;
  
  /**
   * Indicates no lifetime should be set.
   */
  public static final int LIFETIME_NONE = 0;
  
  /**
   * Indicates that the lifetime default of 3 hours (10800 seconds) should be set.
   */
  public static final int LIFETIME_DEFAULT = 10800;
  
  /**
   * Indicates that the lifetime should be set to the practical maximum.
   */
  public static final int LIFETIME_MAXIMUM = 65535;
  
  /**
   * Indicates the service is permanent and its lifetime shall have
   * an indefinite duration.
   */
  public static final int LIFETIME_PERMANENT = -1;
  
  
  /**
   * {@link Serializable} class version.
   */
  private static final long serialVersionUID = 201201191050L;
  
  /**
   * The schema delimiter.
   */
  private static final String SCHEMA_DELIMITER = "://";
  
  /**
   * A slash.
   */
  private static final char SLASH = '/';
  
  
  /**
   * The service URL.
   */
  private String fUrl;
  
  /**
   * The service type.
   */
  private SlpServiceType fType;
  
  /**
   * The service protocol.
   */
  private String fProtocol;
  
  /**
   * The service host name or IP.
   */
  private String fHostname;
  
  /**
   * The service port.
   */
  private int fPort;
  
  /**
   * The service URL path.
   */
  private String fPath;
  
  /**
   * The service URL lifetime.
   */
  private int fLifetime;
  
  /**
   * Service URL authentication blocks.
   */
  private AuthenticationBlock[] fAuthenticationBlocks;
  
  /**
   * Constructs new service url object.
   * @param serviceURL service URL
   */
  public SlpServiceUrl(final String serviceURL) {
    // Lifetime stays 0 (LIFETIME_NONE) with this constructor.
    fUrl = serviceURL;
    try {
      parseUrl(fUrl);
    } catch (SlpParseException e) {
      // Parse failures become unchecked here, so a malformed string fails at construction.
      throw new IllegalArgumentException(e);
    }
    // An empty array still gives a count byte of 0 on the wire, and validate() then always fails.
    fAuthenticationBlocks = new AuthenticationBlock[0];
  }
  
  /**
   * Constructs new service url object.
   * @param serviceURL service URL
   * @param lifetime lifetime
   */
  public SlpServiceUrl(final String serviceURL, final int lifetime) {
    fUrl = serviceURL;
    fLifetime = lifetime;
    try {
      parseUrl(fUrl);
    } catch (SlpParseException e) {
      throw new IllegalArgumentException(e);
    }
    fAuthenticationBlocks = new AuthenticationBlock[0];
  }
  
  /**
   * Constructs new service url object .
   * @param configuration configuration properties
   * @param buffer message buffer to be de-serialized into service URL
   * @throws SlpAuthenticationException 
   */
  public SlpServiceUrl(final SlpProperties configuration, final ByteBuffer buffer) throws SlpAuthenticationException, SlpParseException {
    // Wire layout read here: one reserved byte, a 16-bit lifetime, the URL string, then the
    // authentication blocks. The order must match getBytes().
    buffer.get(); /* reserved */
    // The lifetime is unsigned on the wire, so 0xFFFF reads back as 65535 (LIFETIME_MAXIMUM).
    fLifetime = Decode.unsignedShort(buffer);
    fUrl = Decode.string(buffer);
    fAuthenticationBlocks = AuthenticationBlock.parse(configuration, buffer);
    // The URL is parsed only after the whole entry, authentication blocks included, has been
    // consumed from the buffer.
    parseUrl(fUrl);
  }
  
  /**
   * @return the service type.
   */
  public SlpServiceType getServiceType() {
    return fType;
  }
  
  /**
   * @return the service protocol.
   */
  public String getProtocol() {
    return fProtocol;
  }
  
  /**
   * @return the service host.
   */
  public String getHost() {
    return fHostname;
  }
  
  /**
   * @return the service port number.
   */
  public int getPort() {
    return fPort;
  }
  
  /**
   * @return the URL path
   */
  public String getURLPath() {
    return fPath;
  }
  
  /**
   * The service lifetime.
   * @return lifetime in seconds.
   */
  public int getLifetime() {
    return fLifetime;
  }
  
  @Override
  public boolean equals(final Object obj)
  {
    if (obj != null &&
        obj instanceof SlpServiceUrl) {
      SlpServiceUrl rh = (SlpServiceUrl) obj;
      // Compares the parsed parts, not the raw string; lifetime and authentication blocks are
      // ignored, and protocol may be null on both sides.
      return fType.equals(rh.fType) &&
      fHostname.equals(rh.fHostname) &&
      fPort == rh.fPort &&
      fPath.equals(rh.fPath) &&
      (fProtocol == null ? rh.fProtocol == null : fProtocol.equals(rh.fProtocol));
    }
    return false;
  }
  
  /**
   * @param obj service URL or service type object to match.
   * @return true if the this URL is matched by the other service URL or service type object.
   */
  public boolean matches(final Object obj) {
    if (obj instanceof SlpServiceUrl) {
      return equals(obj);
    }
    if (obj instanceof SlpServiceType) {
      return fType.matches(obj);
    }
    return false;
  }
  
  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder(fType.toString()).
    append(SCHEMA_DELIMITER).
    append((fProtocol != null)? fProtocol + SCHEMA_DELIMITER : "").
    append(fHostname).
    append((fPort != NO_PORT)? MessageConst.COLON + fPort : "").
    append(fPath);
    return buffer.toString();
  }
  
  @Override
  public int hashCode()
  {
    return fUrl.hashCode();
  }
  
  /**
   * @see com.draritra.slp.message.support.MessageEncoder#getBytes()
   */
  @Override
  public byte[] getBytes() {
    // Sized by getSize(); every put here must be counted there. The short cast keeps the low 16
    // bits, so -1 (permanent) is written as 0xFFFF.
    ByteBuffer buffer = ByteBuffer.allocate(getSize()).
    put(MessageConst.BYTE_ZERO).
    putShort((short) fLifetime).
    put(Encode.string(toString())).
    put(getAuthenticationBlockBytes());
    return buffer.array();
  }
  
  /**
   * @see com.draritra.slp.message.support.MessageEncoder#getSize()
   */
  @Override
  public int getSize() {
    /* Reserved byte plus lifetime short. */
    return 3 +
    Encode.getSize(toString()) +
    getAuthBlockLength();
  }
  
  /**
   * Sign the URL using the configured authentication providers.
   * @param securityParameterIndexList
   * @throws SlpParseException
   * @throws SlpAuthenticationException
   */
  public final void sign(final SlpProperties configuration,
      final List<String> securityParameterIndexList) throws SlpParseException, SlpAuthenticationException {
    int n = securityParameterIndexList.size();
    // Replaces any existing blocks; an empty list leaves none.
    fAuthenticationBlocks = new AuthenticationBlock[n];
    for (int i = 0; i < n; i++) {
      // Expiry in seconds since the epoch. Example: now 1,000,000 s with lifetime 10800 gives
      // 1,010,800.
      int timestamp = (int) (System.currentTimeMillis() / 1000L) + fLifetime;
      String spi = securityParameterIndexList.get(i);
      byte[] data = getAuthenticationBytes(spi, timestamp);
      fAuthenticationBlocks[i] = new AuthenticationBlock(configuration, AuthenticationBlock.BSD_DSA, spi, timestamp, data, null);
    }
  }
  
  /**
   * Validate the URL using an authentication block.
   * @throws SlpParseException
   * @throws SlpAuthenticationException
   */
  public void validate() throws SlpParseException, SlpAuthenticationException {
    // One block that validates is enough. Failures of single blocks are swallowed, and with no
    // blocks this always throws.
    for (AuthenticationBlock authBlock: fAuthenticationBlocks) {
      byte[] data = getAuthenticationBytes(authBlock.getSecurityParameterIndex(), authBlock.getExpiresTimestamp());
      try {
        authBlock.validate(data);
        return;
      } catch (SlpException e) {
      }
    }
    throw new SlpAuthenticationException("Unable to authenticate URL.");
  }
  
  /**
   * Writes the bytes for the authentication block represented by this object.
   * @param spi security parameter index.
   * @param timestamp expiration time in seconds.
   * @throws SlpParseException
   */
  private byte[] getAuthenticationBytes(final String spi, final int timestamp) throws SlpParseException {
    try {
      // Signed data: 2-byte SPI length, SPI bytes, 2-byte URL length, URL bytes, then a 4-byte
      // big-endian timestamp. Example: SPI "ab" and a 10-character URL give 2+2+2+10+4 = 20 bytes.
      // It uses toString() and the platform charset, so signer and validator must render the URL
      // the same way.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      byte[] temp = spi.getBytes(); 
      dos.writeShort(temp.length);
      dos.write(temp);
      temp = toString().getBytes(); 
      dos.writeShort(temp.length);
      dos.write(temp);
      dos.writeInt(timestamp);
      return bos.toByteArray();
    } catch (IOException e) {
      throw new SlpParseException(e.getMessage());
    }
  }
  
  /**
   * @return the authentication blocks prefixed by their count.
   */
  private byte[] getAuthenticationBlockBytes() {
    ByteBuffer buffer = ByteBuffer.allocate(getAuthBlockLength()).
    put((byte) (fAuthenticationBlocks.length & 0xff));
    for (AuthenticationBlock authBlock: fAuthenticationBlocks) {
      buffer.put(authBlock.getBytes());
    }
    return buffer.array();
  }
  
  /**
   * @return the size of the count byte plus all authentication blocks.
   */
  private final int getAuthBlockLength(){
    // Starts at 1 for the count byte, so with no blocks the length is 1.
    int len = 1;
    for (AuthenticationBlock authBlock: fAuthenticationBlocks) {
      len += authBlock.getSize();
    }
    return len;
  }
  
  /**
   * A very simple url parser.
   * @param url the url.
   * @throws SlpParseException
   */
  private void parseUrl(final String url) throws SlpParseException {
    try {
      // pos1 = -1 when "://" is absent, and substring() then throws; that exception, or a null
      // url, is turned into SlpParseException below.
      int pos1 = url.indexOf(SCHEMA_DELIMITER);
      /* Get schema. */
      fType = new SlpServiceType(url.substring(0, pos1++));
      /* Extract protocol if present. */
      int pos2 = (url.indexOf(SCHEMA_DELIMITER, pos1 + 1));
      if (pos2 > -1) {
        fProtocol = url.substring(pos1 + 2, pos2);
        // Keeps the same rule: pos1 + 2 becomes the first character after the second "://".
        pos1 = pos2 + 1;
      }
      
      /* Is a port set? */
      int hostEnd = url.indexOf(':', pos1 + 2);
      int pathStart;
      
      /* Port not set, check for URL path. */
      if (hostEnd == -1) {
        fPort = 0;
        // With no port, the host ends at the first slash, or runs to the end when there is no
        // slash.
        pathStart = hostEnd = url.indexOf(SLASH, pos1 + 2);
      } else {
        pathStart = url.indexOf(SLASH, hostEnd + 1);
        if (pathStart == -1) {
          // A non-numeric port throws NumberFormatException, which is reported as a parse error.
          fPort = Integer.parseInt(url.substring(hostEnd + 1));
        } else {
          /* Port set and path set. */
          fPort = Integer.parseInt(url.substring(hostEnd + 1, pathStart));
        }
      }
      
      if (hostEnd == -1) {
        fHostname = url.substring(pos1 + 2);
      } else {
        fHostname = url.substring(pos1 + 2, hostEnd);
      }
      
      if (pathStart == -1) {
        // Never null, so equals() and toString() need no null check.
        fPath = "";
      } else {
        fPath = url.substring(pathStart);
      }
      
    } catch (RuntimeException e) {
      throw new SlpParseException("Unable to parse Service URL `" + (url == null? "null" : url) + "`.", e);
    }
  }
}
