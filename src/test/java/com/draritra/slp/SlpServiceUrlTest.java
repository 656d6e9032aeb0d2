/*
 * Checks how SlpServiceUrl splits a URL into service type, optional protocol, host, port and path
 * and prints it back unchanged, that it refuses URLs with no "://" or a non-numeric port, and how
 * matches compares a URL with a service type or with another URL.
 */
package com.draritra.slp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: parsing, printing and comparing service URLs and service types.
 */
public class SlpServiceUrlTest {

  @Test
  public void parsesAllParts() {
    SlpServiceUrl url = new SlpServiceUrl("service:printer:lpr://tcp://print.example.com:515/queue1");
    assertEquals(new SlpServiceType("service:printer:lpr"), url.getServiceType());
    assertEquals("tcp", url.getProtocol());
    assertEquals("print.example.com", url.getHost());
    assertEquals(515, url.getPort());
    assertEquals("/queue1", url.getURLPath());
    assertEquals("service:printer:lpr://tcp://print.example.com:515/queue1", url.toString());
  }

  @Test
  public void parsesWithoutPortPathOrProtocol() {
    SlpServiceUrl url = new SlpServiceUrl("service:printer:lpr://print.example.com");
    assertNull(url.getProtocol());
    assertEquals("print.example.com", url.getHost());
    // A missing port gives NO_PORT, and a missing path gives an empty string rather than null.
    assertEquals(SlpServiceUrl.NO_PORT, url.getPort());
    assertEquals("", url.getURLPath());
    assertEquals("service:printer:lpr://print.example.com", url.toString());

    SlpServiceUrl withPath = new SlpServiceUrl("service:printer:lpr://print.example.com/queue1");
    assertEquals("print.example.com", withPath.getHost());
    assertEquals(SlpServiceUrl.NO_PORT, withPath.getPort());
    assertEquals("/queue1", withPath.getURLPath());

    SlpServiceUrl withPort = new SlpServiceUrl("service:printer:lpr://print.example.com:515");
    assertEquals("print.example.com", withPort.getHost());
    assertEquals(515, withPort.getPort());
    assertEquals("", withPort.getURLPath());
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesUrlWithoutSchemaDelimiter() {
    // Without "://" the URL cannot be split, and the constructor throws IllegalArgumentException.
    new SlpServiceUrl("service:printer:lpr/print.example.com");
  }

  @Test(expected = IllegalArgumentException.class)
  public void refusesNonNumericPort() {
    // "lpr" stands where the port number belongs, so the port cannot be parsed.
    new SlpServiceUrl("service:printer:lpr://print.example.com:lpr/queue1");
  }

  @Test
  public void abstractTypeMatchesItsConcreteTypesOnly() {
    SlpServiceUrl url = new SlpServiceUrl("service:printer:lpr://print.example.com:515");
    assertTrue(url.matches(new SlpServiceType("service:printer:lpr")));
    // "service:printer:lpr" starts with "service:printer:", and SlpServiceType compares
    // lower-cased text, so the abstract type matches in any case.
    assertTrue(url.matches(new SlpServiceType("service:printer")));
    assertTrue(url.matches(new SlpServiceType("SERVICE:Printer")));
    assertFalse(url.matches(new SlpServiceType("service:printer:ipp")));
    // "service:printer:lpr" does not start with "service:print:", so a shorter text prefix does
    // not count as an abstract type.
    assertFalse(url.matches(new SlpServiceType("service:print")));
    // "service" lacks the "service:" prefix, so it is not an abstract type at all.
    assertFalse(url.matches(new SlpServiceType("service")));
    // A plain string is not a service type, so it never matches, even with the same text.
    assertFalse(url.matches("service:printer"));
    // Matching works one way: a URL of an abstract type does not match a more specific concrete
    // type.
    assertFalse(new SlpServiceUrl("service:printer://print.example.com").matches(new SlpServiceType("service:printer:lpr")));

    SlpServiceUrl named = new SlpServiceUrl("service:printer.acme:lpr://print.example.com");
    assertTrue(named.matches(new SlpServiceType("service:printer.acme")));
    // The naming authority makes "service:printer.acme" a different abstract type, and
    // "service:printer.acme:lpr" does not start with "service:printer:".
    assertFalse(named.matches(new SlpServiceType("service:printer")));
  }

  @Test
  public void comparesUrlsByPartsWithoutRegardToTypeCase() {
    SlpServiceUrl url = new SlpServiceUrl("service:printer:lpr://print.example.com:515/queue1");
    // The service type differs only in case and still matches, while a different port alone is
    // enough to make the URLs differ.
    assertTrue(url.matches(new SlpServiceUrl("SERVICE:PRINTER:LPR://print.example.com:515/queue1")));
    assertFalse(url.matches(new SlpServiceUrl("service:printer:lpr://print.example.com:516/queue1")));
  }
}
