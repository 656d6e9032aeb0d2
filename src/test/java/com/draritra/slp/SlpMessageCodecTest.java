/*
 * Checks the wire format in both directions. roundTrip sets a fixed transaction id, encodes a
 * message with getBytes, decodes it with SlpMessageFactory.decode and compares class, id and
 * toMap, then returns the decoded copy so each test can also check typed getters; every message
 * kind the library builds passes through it. message assembles SLPv2 bytes by hand, so
 * advertisements and malformed input can be decoded without using the library's encoder. The
 * shared PROPERTIES, URL, TYPE and ATTRIBUTES are reused by the client and authentication tests.
 */
package com.draritra.slp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.draritra.slp.exception.SlpParseException;
import com.draritra.slp.io.Decode;
import com.draritra.slp.io.Encode;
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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Job 7: every message the library builds survives getBytes and SlpMessageFactory.decode;
 * advertisements are parsed from bytes laid out as RFC 2608 does.
 */
public class SlpMessageCodecTest {

  /**
   * Only the locale is set, so security stays off; SlpAuthenticationTest relies on this for its
   * security-off case.
   */
  static final SlpProperties PROPERTIES = properties();
  static final SlpServiceUrl URL = new SlpServiceUrl("service:printer:lpr://print.example.com:515/queue1", SlpServiceUrl.LIFETIME_DEFAULT);
  static final SlpServiceType TYPE = new SlpServiceType("service:printer:lpr");
  static final List<String> SCOPES = Arrays.asList("default", "floor2");
  /**
   * "blue" is the attribute value the authentication tests change to break a signature.
   */
  static final Map<String, String> ATTRIBUTES = Collections.singletonMap("color", "blue");

  static SlpProperties properties() {
    Properties properties = new Properties();
    properties.setProperty("com.draritra.slp.locale", "en");
    return new SlpProperties(properties);
  }

  /**
   * Encodes the message, decodes it and checks that class, transaction id and fields come back the same.
   */
  @SuppressWarnings("unchecked")
  static <T extends SlpMessage> T roundTrip(SlpProperties properties, T message) throws SlpException {
    // A fixed id makes the check exact; note that it changes the header of the message passed in.
    message.getHeader().setTransactionId(4242);
    byte[] bytes = message.getBytes();
    SlpMessage decoded = SlpMessageFactory.decode(properties, bytes);
    assertSame(message.getClass(), decoded.getClass());
    assertEquals(4242, decoded.getHeader().getTransactionId());
    // toMap renders every field as text, so this one comparison covers fields that have no getter.
    assertEquals(message.toMap(), decoded.toMap());
    // The class check just above ensures the decoded object has the same class as the argument,
    // which the cast to T assumes.
    return (T) decoded;
  }

  static SlpServiceRequest serviceRequest() {
    // Carries two scopes and the predicate "(color=blue)" so both optional fields are encoded.
    return new SlpServiceRequest(PROPERTIES, TYPE, SCOPES, "(color=blue)");
  }

  static SlpAttributeRequest attributeRequest() {
    return new SlpAttributeRequest(PROPERTIES, URL, SCOPES, Arrays.asList("color"));
  }

  @Test
  public void serviceRequest_roundTrips() throws SlpException {
    SlpServiceRequest decoded = roundTrip(PROPERTIES, serviceRequest());
    assertEquals(SCOPES, decoded.getScopes());
    assertEquals(TYPE.toString(), decoded.toMap().get("serviceType"));
  }

  @Test
  public void serviceReply_roundTrips() throws SlpException {
    // LIFETIME_MAXIMUM checks that the upper bound of the lifetime field survives encoding
    // alongside the default.
    SlpServiceUrl longest = new SlpServiceUrl("service:printer:lpr://other.example.com", SlpServiceUrl.LIFETIME_MAXIMUM);
    SlpServiceReply decoded = roundTrip(PROPERTIES, new SlpServiceReply(serviceRequest(), Arrays.asList(URL, longest)));
    assertEquals(Arrays.asList(URL, longest), decoded.getServiceUrls());
    assertEquals(SlpServiceUrl.LIFETIME_DEFAULT, decoded.getServiceUrls().get(0).getLifetime());
    assertEquals(SlpServiceUrl.LIFETIME_MAXIMUM, decoded.getServiceUrls().get(1).getLifetime());
  }

  @Test
  public void serviceRegistration_roundTrips() throws SlpException {
    SlpServiceRegistration decoded = roundTrip(PROPERTIES, new SlpServiceRegistration(PROPERTIES, URL, TYPE, SCOPES, ATTRIBUTES));
    assertEquals(URL, decoded.getServiceUrl());
    assertEquals(SlpServiceUrl.LIFETIME_DEFAULT, decoded.getServiceUrl().getLifetime());
    assertEquals(SCOPES, decoded.getScopes());
    assertEquals(ATTRIBUTES, decoded.getAttributes());
  }

  @Test
  public void serviceDeregistration_roundTrips() throws SlpException {
    SlpServiceDeregistration decoded = roundTrip(PROPERTIES, new SlpServiceDeregistration(PROPERTIES, URL, SCOPES, null));
    assertEquals(URL, decoded.getServiceUrl());
    assertEquals(SCOPES, decoded.getScopes());
    // Null attributes come back as an empty map, not null.
    assertEquals(Collections.emptyMap(), decoded.getAttributes());
  }

  @Test
  public void serviceAcknowledgement_roundTrips() throws SlpException {
    SlpServiceAcknowledgement decoded = roundTrip(PROPERTIES, new SlpServiceAcknowledgement(serviceRequest(), 4));
    assertEquals(4, decoded.getErrorCode());
    // toMap gives the error code as the string "4".
    assertEquals("4", decoded.toMap().get("errorCode"));
  }

  @Test
  public void attributeRequest_roundTrips() throws SlpException {
    SlpAttributeRequest decoded = roundTrip(PROPERTIES, attributeRequest());
    assertEquals(URL.toString(), decoded.toMap().get("serviceUrl"));
    // The tag list is printed as "[color]".
    assertEquals("[color]", decoded.toMap().get("tags"));
  }

  @Test
  public void attributeReply_roundTrips() throws SlpException {
    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("color", "blue");
    attributes.put("pages", "12");
    SlpAttributeReply decoded = roundTrip(PROPERTIES, new SlpAttributeReply(attributeRequest(), attributes));
    assertEquals(attributes, decoded.getAttributes());
    assertEquals(0, decoded.getErrorCode());
  }

  @Test
  public void serviceTypeRequest_roundTripsEachNamingAuthority() throws SlpException {
    // The plain constructor asks for all naming authorities ("ALL"), a given name is kept as it
    // is, and an empty name means IANA, following RFC 2608's length 0xFFFF for all and 0 for IANA.
    assertEquals("ALL", roundTrip(PROPERTIES, new SlpServiceTypeRequest(PROPERTIES)).toMap().get("namingAuthority"));
    assertEquals("acme", roundTrip(PROPERTIES, new SlpServiceTypeRequest(PROPERTIES, "acme", SCOPES)).toMap().get("namingAuthority"));
    SlpServiceTypeRequest iana = roundTrip(PROPERTIES, new SlpServiceTypeRequest(PROPERTIES, "", SCOPES));
    assertEquals("IANA", iana.toMap().get("namingAuthority"));
    assertEquals(SCOPES, iana.getScopes());
  }

  @Test
  public void serviceTypeReply_roundTrips() throws SlpException {
    // The second type has the naming authority "acme" between the abstract name and the concrete
    // name.
    List<SlpServiceType> types = Arrays.asList(TYPE, new SlpServiceType("service:printer.acme:ipp"));
    SlpServiceTypeReply decoded = roundTrip(PROPERTIES, new SlpServiceTypeReply(new SlpServiceTypeRequest(PROPERTIES), types));
    assertEquals(types, decoded.getServiceTypes());
  }

  /**
   * Lays out an SLPv2 message as RFC 2608 does: header with language tag "en", then the body.
   */
  static byte[] message(int version, int functionId, byte[]... body) {
    // The body parts are joined first so the total length is known before the header is written.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : body) {
      out.write(part, 0, part.length);
    }
    byte[] language = Encode.string("en");
    // The fixed header is 12 bytes: version 1, function id 1, length 3, flags 2, next-extension
    // offset 3, transaction id 2; language.length includes its own length prefix, so an empty body
    // gives 12 + 4 = 16 bytes.
    int length = 12 + language.length + out.size();
    // Flags and next-extension offset are 0 and the transaction id is 7, which
    // advertisements_areParsed asserts.
    ByteBuffer buffer = ByteBuffer.allocate(length)
        .put((byte) version).put((byte) functionId).put(Encode.triByteInt(length))
        .putShort((short) 0).put(Encode.triByteInt(0)).putShort((short) 7)
        .put(language).put(out.toByteArray());
    return buffer.array();
  }

  static byte[] directoryAgentAdvertisement(String scopes) {
    // Function id 8 is a DA advertisement: error code 0, stateless boot timestamp 123456 as a
    // 4-byte int, URL, scope list, attribute list, empty SPI list and a zero authentication block
    // count.
    return message(2, 8, new byte[] {0, 0}, ByteBuffer.allocate(4).putInt(123456).array(),
        Encode.string("service:directory-agent://da.example.com"), Encode.string(scopes),
        Encode.string("(version=2)"), Encode.string(""), new byte[] {0});
  }

  @Test
  public void advertisements_areParsed() throws SlpException {
    SlpDirectoryAgentAdvertisement da = (SlpDirectoryAgentAdvertisement) SlpMessageFactory.decode(PROPERTIES, directoryAgentAdvertisement("default,floor2"));
    assertEquals(7, da.getHeader().getTransactionId());
    assertEquals(123456, da.getStatelessBootTimestamp());
    assertEquals("da.example.com", da.getHostname());
    assertEquals(SCOPES, da.getScopes());
    assertEquals(Arrays.asList("(version=2)"), da.getAttributes());

    // Function id 11 is an SA advertisement: URL, scope list, empty attribute list and a zero
    // authentication block count.
    SlpServiceAgentAdvertisement sa = (SlpServiceAgentAdvertisement) SlpMessageFactory.decode(PROPERTIES, message(2, 11,
        Encode.string("service:service-agent://sa.example.com:427"), Encode.string("default"), Encode.string(""), new byte[] {0}));
    assertEquals("sa.example.com", sa.getHostname());
    assertEquals(new SlpServiceType("service:service-agent"), sa.getServiceUrl().getServiceType());
    assertEquals(Arrays.asList("default"), sa.getScopes());
  }

  @Test
  public void malformedMessages_areRefused() {
    // A DA advertisement must name at least one scope, so an empty scope list is refused.
    assertThrows(SlpParseException.class, () -> SlpMessageFactory.decode(PROPERTIES, directoryAgentAdvertisement("")));
    // Function id 12 is outside the eleven kinds SLPv2 defines.
    assertThrows(SlpParseException.class, () -> SlpMessageFactory.decode(PROPERTIES, message(2, 12, new byte[] {0, 0})));
    // A complete 12-byte header with version 1, function id 1 and length 12 is refused because
    // only version 2 is parsed.
    byte[] version1 = {1, 1, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0};
    assertThrows(SlpParseException.class, () -> SlpMessageFactory.decode(PROPERTIES, version1));
  }

  @Test
  public void decodeRules() {
    // An escaped comma does not split the list, and the backslash stays in the item.
    assertEquals(Arrays.asList("a\\,b", "c"), Decode.stringList("a\\,b,c"));
    // The quotes around "blue" are removed, and the unquoted 12 is returned as the string "12".
    Map<String, String> attributes = Decode.attributes(ByteBuffer.wrap(Encode.string("(color=\"blue\"),(pages=12)")));
    assertEquals("blue", attributes.get("color"));
    assertEquals("12", attributes.get("pages"));
  }
}
