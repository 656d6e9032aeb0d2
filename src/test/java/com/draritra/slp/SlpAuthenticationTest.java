/*
 * Creates a DSA key pair once, writes both keys as DER files and writes a properties file that
 * turns security on and points at them under one SPI, then loads that file into shared properties.
 * Each test signs a registration, a deregistration, a service reply or an attribute reply, encodes
 * it and checks three things through SlpMessageFactory.decode and validate: the signed bytes pass,
 * the same bytes with one byte of signed text changed are refused, and the unsigned message is
 * refused. A last test shows that properties without security accept even tampered bytes.
 */
package com.draritra.slp;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.draritra.slp.exception.SlpAuthenticationException;
import com.draritra.slp.message.SlpAttributeReply;
import com.draritra.slp.message.SlpAttributeRequest;
import com.draritra.slp.message.SlpServiceDeregistration;
import com.draritra.slp.message.SlpServiceRegistration;
import com.draritra.slp.message.SlpServiceReply;
import com.draritra.slp.message.SlpServiceRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 9: DSA keys loaded per SPI from DER files; signed messages validate after getBytes and
 * decode, tampered or unsigned ones are refused.
 */
public class SlpAuthenticationTest {

  /**
   * A class rule keeps the folder alive across every test, since the key and property files are
   * written only once in loadKeys.
   */
  @ClassRule
  public static final TemporaryFolder FOLDER = new TemporaryFolder();

  /**
   * The SPI name becomes part of the property keys, giving "net.slp.publicKey._lab" and
   * "net.slp.privateKey._lab".
   */
  static final String SPI = "lab";
  static final List<String> SPI_LIST = Collections.singletonList(SPI);
  static SlpProperties fSecure;

  @BeforeClass
  public static void loadKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    generator.initialize(1024);
    KeyPair pair = generator.generateKeyPair();
    File publicKey = FOLDER.newFile("public.der");
    File privateKey = FOLDER.newFile("private.der");
    // getEncoded gives the standard DER forms, X.509 SubjectPublicKeyInfo for the public key and
    // PKCS#8 for the private key, and these are written unchanged.
    Files.write(publicKey.toPath(), pair.getPublic().getEncoded());
    Files.write(privateKey.toPath(), pair.getPrivate().getEncoded());
    Properties properties = new Properties();
    properties.setProperty("net.slp.securityEnabled", "true");
    properties.setProperty("net.slp.publicKey._" + SPI, publicKey.getPath());
    properties.setProperty("net.slp.privateKey._" + SPI, privateKey.getPath());
    properties.setProperty("com.draritra.slp.locale", "en");
    File file = FOLDER.newFile("slp.properties");
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    }
    // Loading from a file is the path this test covers; every message built in these tests uses
    // this object so signing and checking see the same keys.
    fSecure = new SlpProperties(file);
  }

  static SlpServiceUrl url() {
    return new SlpServiceUrl("service:printer:lpr://print.example.com:515", SlpServiceUrl.LIFETIME_DEFAULT);
  }

  static SlpServiceRegistration registration() {
    return new SlpServiceRegistration(fSecure, url(), SlpMessageCodecTest.TYPE, null, SlpMessageCodecTest.ATTRIBUTES);
  }

  static SlpServiceReply serviceReply() {
    return new SlpServiceReply(new SlpServiceRequest(fSecure, SlpMessageCodecTest.TYPE), Arrays.asList(url()));
  }

  static SlpAttributeReply attributeReply() {
    return new SlpAttributeReply(new SlpAttributeRequest(fSecure, url()), SlpMessageCodecTest.ATTRIBUTES);
  }

  /**
   * Changes the last byte of the first occurrence of text in bytes.
   */
  static byte[] tamper(byte[] bytes, String text) {
    // Working on a clone leaves the caller's array unchanged, so the untouched signed bytes can
    // still be checked elsewhere.
    byte[] copy = bytes.clone();
    // ISO-8859-1 maps each byte to exactly one char, so a string index equals a byte index; with
    // "blue" found at 40, byte 43 ('e') becomes 'f'.
    String wire = new String(copy, StandardCharsets.ISO_8859_1);
    int at = wire.indexOf(text);
    // Fails the test if the text is absent, so a tamper that changes nothing cannot pass silently.
    assertTrue(at >= 0);
    copy[at + text.length() - 1]++;
    return copy;
  }

  static void assertAccepted(byte[] bytes) throws SlpException {
    SlpMessageFactory.decode(fSecure, bytes).validate();
  }

  /**
   * Refused by validate(), or by decode where the message validates itself while it is parsed.
   */
  static void assertRefused(byte[] bytes) {
    SlpException e = assertThrows(SlpException.class, () -> assertAccepted(bytes));
    // Accepts the authentication error either thrown directly or wrapped as the cause of another
    // SlpException, since the refusal can come from decode or from validate.
    assertTrue(e.toString(), e instanceof SlpAuthenticationException || e.getCause() instanceof SlpAuthenticationException);
  }

  static void assertSigning(SlpMessage signed, SlpMessage unsigned, String signedText) throws SlpException {
    byte[] bytes = signed.getBytes();
    assertAccepted(bytes);
    assertRefused(tamper(bytes, signedText));
    // With security on, a message lacking signatures must be refused just as a broken one is.
    assertRefused(unsigned.getBytes());
  }

  @Test
  public void serviceRegistration_signsAttributes() throws SlpException {
    SlpServiceRegistration signed = registration();
    // Requests and registrations take a list of SPIs, while the replies below take a single SPI.
    signed.sign(SPI_LIST);
    // "blue" is the value of the shared color attribute, so changing it proves the signature
    // covers the attributes.
    assertSigning(signed, registration(), "blue");
  }

  @Test
  public void serviceDeregistration_signsUrl() throws SlpException {
    SlpServiceDeregistration signed = new SlpServiceDeregistration(fSecure, url(), null, null);
    signed.sign(SPI_LIST);
    // "print.example" lies in the URL host, so the change falls inside the signed URL.
    assertSigning(signed, new SlpServiceDeregistration(fSecure, url(), null, null), "print.example");
  }

  @Test
  public void serviceReply_signsEachUrl() throws SlpException {
    SlpServiceReply signed = serviceReply();
    signed.sign(SPI);
    assertSigning(signed, serviceReply(), "print.example");
  }

  @Test
  public void attributeReply_signsAttributes() throws SlpException {
    SlpAttributeReply signed = attributeReply();
    signed.sign(SPI);
    assertSigning(signed, attributeReply(), "blue");
  }

  @Test
  public void securityOff_skipsAuthenticationBlocks() throws SlpException {
    SlpServiceRegistration signed = registration();
    signed.sign(SPI_LIST);
    // PROPERTIES does not set securityEnabled, which defaults to false, so decode and validate
    // skip the authentication blocks and the tampered bytes must pass without any exception.
    SlpMessageFactory.decode(SlpMessageCodecTest.PROPERTIES, tamper(signed.getBytes(), "blue")).validate();
  }
}
