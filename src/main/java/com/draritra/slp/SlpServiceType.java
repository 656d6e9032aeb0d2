package com.draritra.slp;

import com.draritra.slp.io.Decode;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A Service Location Protocol service type, such as <code>service:printer:lpr</code>.
 * Service types compare without regard to case.
 */
public final class SlpServiceType implements Serializable {
  
  /**
   * {@link Serializable} class version.
   */
  private static final long serialVersionUID = 201201191050L;
  
  /**
   * The prefix of abstract and concrete service types.
   */
  private static final String SERVICE_PREFIX = "service:";
  
  /**
   * The service type text.
   */
  private final String fType;
  
  /**
   * Constructs new service type object.
   * @param serviceType service type text
   */
  public SlpServiceType(final String serviceType) {
    fType = serviceType;
  }
  
  /**
   * Constructs new service type object.
   * @param buffer message buffer holding the length-prefixed service type string
   */
  public SlpServiceType(final ByteBuffer buffer) {
    this(Decode.string(buffer));
  }
  
  /**
   * @param obj service type object to match.
   * @return true if this type equals the other, or is a concrete type of the other abstract type.
   */
  public boolean matches(final Object obj) {
    if (!(obj instanceof SlpServiceType)) {
      return false;
    }
    String abstractType = ((SlpServiceType) obj).getKey();
    // An abstract type is "service:" and a name, with an optional naming authority, and no
    // further ':'.
    return equals(obj) ||
    (abstractType.startsWith(SERVICE_PREFIX) &&
        abstractType.indexOf(':', SERVICE_PREFIX.length()) == -1 &&
        getKey().startsWith(abstractType + ':'));
  }
  
  @Override
  public boolean equals(final Object obj) {
    return obj instanceof SlpServiceType && getKey().equals(((SlpServiceType) obj).getKey());
  }
  
  @Override
  public int hashCode() {
    return getKey().hashCode();
  }
  
  @Override
  public String toString() {
    return fType;
  }
  
  /**
   * @return the service type in lower case, for comparison.
   */
  private String getKey() {
    return fType.toLowerCase(Locale.ROOT);
  }
}
