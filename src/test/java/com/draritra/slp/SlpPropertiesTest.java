/*
 * Checks that SlpProperties reads values and fills defaults from a Properties object, and that
 * getSystemProperties follows System properties once reloadSystemProperties has run.
 */
package com.draritra.slp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Properties;

import org.junit.Test;

/**
 * Job 10: configuration from a Properties object and from System properties; loading from a file
 * is taken by SlpAuthenticationTest.
 */
public class SlpPropertiesTest {

  @Test
  public void readsPropertiesAndDefaults() {
    Properties properties = new Properties();
    properties.setProperty("net.slp.port", "4270");
    // The empty item between the commas is dropped, so "3000,,2000" gives {3000, 2000}.
    properties.setProperty("net.slp.multicastTimeouts", "3000,,2000");
    properties.setProperty("net.slp.DAAddresses", "da1.example.com,da2.example.com");
    SlpProperties slp = new SlpProperties(properties);
    assertEquals(4270, slp.getPort());
    assertArrayEquals(new int[] {3000, 2000}, slp.getMcastTimeouts());
    // Datagram timeouts are not set here, so the default of five 3000 ms tries applies.
    assertArrayEquals(new int[] {3000, 3000, 3000, 3000, 3000}, slp.getDatagramTimeouts());
    assertArrayEquals(new String[] {"da1.example.com", "da2.example.com"}, slp.getDirectoryAgentAddresses());
    assertEquals(3000, slp.getTcpTimeout());
    assertFalse(slp.getSecurityEnabled());
  }

  @Test
  public void readsSystemProperties() {
    System.setProperty("net.slp.port", "4271");
    try {
      assertEquals(4271, SlpProperties.reloadSystemProperties().getPort());
      assertEquals(4271, SlpProperties.getSystemProperties().getPort());
    } finally {
      System.clearProperty("net.slp.port");
      SlpProperties.reloadSystemProperties();
    }
  }
}
