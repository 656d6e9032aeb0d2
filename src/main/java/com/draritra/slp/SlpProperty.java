/*
 * Lists each SLP setting as a property name paired with a default; getValue reads the setting from
 * a Properties object and falls back to that default when the name is absent.
 */
package com.draritra.slp;

import java.util.Properties;

/**
 * System properties used during processing
 */
public enum SlpProperty {
    USE_SCOPES("net.slp.useScopes", "DEFAULT"),
    /**
     * A null default means getValue returns null when unset, which callers test for DA addresses,
     * interfaces and locale.
     */
    DA_ADDRESSES("net.slp.DAAddresses", null),
    WAIT_TIME("net.slp.waitTime", "1000"),
    TRACE_DATRAFFIC("net.slp.traceDATraffic", "false"),
    TRACE_MESSAGE("net.slp.traceMsg", Const.FALSE),
    TRACE_DROP("net.slp.traceDrop", Const.FALSE),
    TRACE_REG("net.slp.traceReg", Const.FALSE),
    MCAST_TTL("net.slp.multicastTTL", "255"),
    MCAST_MAX_WAIT("net.slp.multicastMaximumWait", "15000"),
    MCAST_TIMEOUTS("net.slp.multicastTimeouts", "3000,2000,1500,1000,750,500"),
    DATAGRAM_MAX_WAIT("net.slp.datagramMaximumWait", "5000"),
    DATAGRAM_TIMEOUTS("net.slp.datagramTimeouts", "3000,3000,3000,3000,3000"),
    TCP_CONNECT_TIMEOUT("com.draritra.slp.tcp.connect.timeout", "3000"),
    TCP_TIMEOUT("com.draritra.slp.tcp.timeout", "3000"),
    MTU("net.slp.MTU", "1400"),
    SECURITY_ENABLED("net.slp.securityEnabled", Const.FALSE),
    SPI("net.slp.spi", ""),
    /**
     * These two names end in a dot and serve as prefixes for per-SPI key-file properties rather
     * than being read through getValue.
     */
    PRIVATE_KEY("net.slp.privateKey.", null),
    PUBLIC_KEY("net.slp.publicKey.", null),
    INTERFACES("net.slp.interfaces", null),
    NO_DA_DISCOVERY("net.slp.noDADiscovery", null),
    PORT("net.slp.port", "427"),
    CONVERGENCE_FAILERCOUNT("net.slp.failercount", "2"),
    DEBUG_ENABLED("com.draritra.slp.debug", Const.FALSE),
    LOCALE("com.draritra.slp.locale", null);

    
    
    private final String fKey;
    private final String fDefaultValue;

    /**
     * The constant lives in a nested interface because enum constant arguments cannot refer to the
     * enum's own static fields, which are not yet initialized at that point.
     */
    private interface Const {
        public static final String FALSE = "false";
    }
    
    private SlpProperty(String key, String dflt) {
        fKey = key;
        fDefaultValue = dflt;
    }

    public final String getKey() {
        return fKey;
    }

    public final String getDefaultValue() {
        return fDefaultValue;
    }

    public final String getValue(Properties properties) {
        return properties.getProperty(fKey, fDefaultValue);
    }
}
