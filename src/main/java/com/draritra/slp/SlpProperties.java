/*
 * Holds SLP runtime settings parsed from a Properties source, where each setting is looked up by
 * its SlpProperty key and falls back to the enum's default when absent. A shared instance built
 * from the JVM system properties is created lazily by getSystemProperties and replaced by
 * reloadSystemProperties; other instances come from a file, an explicit Properties object, or a
 * copy of another instance. Numbers, booleans, comma lists and the locale are converted once in
 * the constructor. When security is enabled, the DSA public and private keys named in the
 * properties are loaded into per-SPI maps. Several setters return this so calls can be chained.
 */
package com.draritra.slp;

import com.draritra.slp.io.Decode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Structure of system properties used during processing
 */
public final class SlpProperties implements Cloneable {

    /**
     * Shared instance that stays null until the first getSystemProperties call; each reload swaps
     * in a new object built from the current system properties, so references returned earlier
     * keep their old values.
     */
    private static SlpProperties SYSTEM_PROPERTIES = null;
    /**
     * Key-file properties are found by prefix, formed from the SlpProperty key plus an underscore,
     * and the remainder of the property name is taken as the SPI.
     */
    private static final String PUBLIC_KEY_PREFIX = SlpProperty.PUBLIC_KEY.getKey() + '_';
    private static final String PRIVATE_KEY_PREFIX = SlpProperty.PRIVATE_KEY.getKey() + '_';
    private static final String DSA = "DSA";

    public static SlpProperties getSystemProperties() {
        if (SYSTEM_PROPERTIES == null) {
            return reloadSystemProperties();
        } else {
            return SYSTEM_PROPERTIES;
        }
    }
    
    public static SlpProperties reloadSystemProperties() {
        SYSTEM_PROPERTIES = new SlpProperties();
        return SYSTEM_PROPERTIES;
    }

    /**
     * The stream is closed by try-with-resources even if load fails, and a missing file surfaces
     * as FileNotFoundException to the File constructor's caller.
     */
    private static Properties readProperties(File propertyFile) throws FileNotFoundException, IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propertyFile)) {
            props.load(in);
        }
        return props;
    }

    private static int sum(int[] values) {
        int ret = 0;
        for (int elem : values) {
            ret += elem;
        }
        return ret;
    }

    /**
     * Splits a comma list into ints, e.g. "3000,2000,1500" gives [3000, 2000, 1500].
     * StringTokenizer skips empty tokens, so "3000,,2000" yields two values and an empty string
     * yields an empty array. A non-numeric token throws NumberFormatException.
     */
    private static int[] parseTimeouts(String timeouts) {
        StringTokenizer tokens = new StringTokenizer(timeouts, ",");
        int[] timeoutValues = new int[tokens.countTokens()];
        for (int i = 0; i < timeoutValues.length; ++i) {
            timeoutValues[i] = Integer.parseInt(tokens.nextToken());
        }
        return timeoutValues;
    }

    /**
     * Reads the file as an X.509-encoded DSA public key; every checked failure is wrapped in
     * RuntimeException, so a bad key file aborts construction when security is enabled.
     */
    private static PublicKey createPublicKey(String keyFilename) {
        try {
            FileInputStream keyfis = new FileInputStream(keyFilename);
            byte[] encKey = new byte[keyfis.available()];
            keyfis.read(encKey);
            keyfis.close();
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
            final KeyFactory keyFactory = KeyFactory.getInstance(DSA);
            return keyFactory.generatePublic(pubKeySpec);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidKeySpecException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same as createPublicKey, but decodes a PKCS#8-encoded DSA private key.
     */
    private static PrivateKey createPrivateKey(String keyFilename) {
        try {
            FileInputStream keyfis = new FileInputStream(keyFilename);
            byte[] encKey = new byte[keyfis.available()];
            keyfis.read(encKey);
            keyfis.close();
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encKey);
            final KeyFactory keyFactory = KeyFactory.getInstance(DSA);
            return keyFactory.generatePrivate(privKeySpec);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidKeySpecException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Normally access using {@link #getSystemProperties()}
     * @param props properties
     */
    
    public SlpProperties(Properties props) {
        // Every int setting goes through Integer.parseInt, so a non-numeric value in the source
        // throws NumberFormatException from the constructor.
        fPort = Integer.parseInt(SlpProperty.PORT.getValue(props));
        fScopes = SlpProperty.USE_SCOPES.getValue(props);
        // new Boolean(String) is true only for "true" in any case; any other text gives false, and
        // so does null, as for the unset net.slp.noDADiscovery default.
        fNoDirectoryAgentDiscovery = new Boolean(SlpProperty.NO_DA_DISCOVERY.getValue(props));
        fTraceDirectoryAgentTraffic = new Boolean(SlpProperty.TRACE_DATRAFFIC.getValue(props));
        fTraceMessage = new Boolean(SlpProperty.TRACE_MESSAGE.getValue(props));
        fTraceDrop = new Boolean(SlpProperty.TRACE_DROP.getValue(props));
        fTraceRegistration = new Boolean(SlpProperty.TRACE_REG.getValue(props));
        fMulticastTTL = Integer.parseInt(SlpProperty.MCAST_TTL.getValue(props));
        fMulticastMaxWait = Integer.parseInt(SlpProperty.MCAST_MAX_WAIT.getValue(props));
        fDatagramMaxTimeout = Integer.parseInt(SlpProperty.DATAGRAM_MAX_WAIT.getValue(props));
        // Both timeout lists keep their order and duplicates, e.g. the default datagram list gives
        // five entries of 3000.
        fMulticastTimeouts = parseTimeouts(SlpProperty.MCAST_TIMEOUTS.getValue(props));
        fDatagramTimeoutSum = sum(fMulticastTimeouts);
        fDatagramTimeouts = parseTimeouts(SlpProperty.DATAGRAM_TIMEOUTS.getValue(props));
        fMTU = Integer.parseInt(SlpProperty.MTU.getValue(props));
        fSecurityEnabled = new Boolean(SlpProperty.SECURITY_ENABLED.getValue(props));
        fSecurityParameterIndex = SlpProperty.SPI.getValue(props);
        fWaitTime = Integer.parseInt(SlpProperty.WAIT_TIME.getValue(props));
        fConvergenceFailerCount = Integer.parseInt(SlpProperty.CONVERGENCE_FAILERCOUNT.getValue(props));
        fDebugging = new Boolean(SlpProperty.DEBUG_ENABLED.getValue(props));

        fTcpConnectTimeout = Integer.parseInt(SlpProperty.TCP_CONNECT_TIMEOUT.getValue(props));
        fTcpTimeout = Integer.parseInt(SlpProperty.TCP_TIMEOUT.getValue(props));
        
        // DA addresses and interfaces have no defaults, so these arrays stay null unless the
        // property is set; a set value is converted through Decode.stringList.
        String dAs = SlpProperty.DA_ADDRESSES.getValue(props);
        if (dAs != null)
            fDirectoryAgentAddresses = Decode.stringList(dAs).toArray(new String[0]);
        
        String ifaces = SlpProperty.INTERFACES.getValue(props);
        if (ifaces != null) {
            fInterfaces = Decode.stringList(ifaces).toArray(new String[0]);
        }
        
        String locale = SlpProperty.LOCALE.getValue(props);
        // A value equal to the default locale's string reuses the default Locale object. Any other
        // value is split into language and country, as in "en_US".
        String[] localeParts = (locale != null) ? locale.split("_", 2) : null;
        if (locale != null && ! locale.equals(Locale.getDefault().toString()))
            fLocale = new Locale(localeParts[0], localeParts.length > 1 ? localeParts[1] : "");
        else
            fLocale = Locale.getDefault();
        
        // Key files are loaded only here, after all other fields are set, so with security off
        // both key maps stay null.
        if (this.fSecurityEnabled) {
            initializeSecurity(props);
        }
    }

    /**
     * Copies field by field. The timeout, address and interface arrays and the key maps are shared
     * with source, not copied, so changing an element through one instance shows in the other.
     * Setters that replace a field affect only this instance.
     */
    public SlpProperties(SlpProperties source) {
        fPort = source.fPort;
        fScopes = new String(source.fScopes);
        fNoDirectoryAgentDiscovery = source.fNoDirectoryAgentDiscovery;
        fTraceDirectoryAgentTraffic = source.fTraceDirectoryAgentTraffic;
        fTraceMessage = source.fTraceMessage;
        fTraceDrop = source.fTraceDrop;
        fTraceRegistration = source.fTraceRegistration;
        fMulticastTTL = source.fMulticastTTL;
        fMulticastMaxWait = source.fMulticastMaxWait;
        fDatagramMaxTimeout = source.fDatagramMaxTimeout;
        fMulticastTimeouts = source.fMulticastTimeouts;
        fDatagramTimeoutSum = source.fDatagramTimeoutSum;
        fDatagramTimeouts = source.fDatagramTimeouts;
        fMTU = source.fMTU;
        fSecurityEnabled = source.fSecurityEnabled;
        fSecurityParameterIndex = source.fSecurityParameterIndex;
        fWaitTime = source.fWaitTime;
        fConvergenceFailerCount = source.fConvergenceFailerCount;
        fDebugging = source.fDebugging;
        fDirectoryAgentAddresses = source.fDirectoryAgentAddresses;
        fInterfaces = source.fInterfaces;
        fLocale = source.fLocale;
        fSecurityEnabled = source.fSecurityEnabled;
        fPublicKeyCache = source.fPublicKeyCache;
        fPrivateKeyCache = source.fPrivateKeyCache;
        fTcpConnectTimeout = source.fTcpConnectTimeout;
        fTcpTimeout = source.fTcpTimeout;
    }

    /**
     * Reads the file first, then parses it exactly as the Properties constructor does.
     */
    public SlpProperties(File file) throws FileNotFoundException, IOException {
        this(readProperties(file));
    }

    /**
     * Backs the shared instance; the live system properties are read at construction, so later
     * System.setProperty calls take effect only after reloadSystemProperties.
     */
    private SlpProperties() {
        this(System.getProperties());
    }
    
    /**
     * Scans every property name, including defaults held by the Properties object, and loads a key
     * for each name matching one of the prefixes. For a name of PUBLIC_KEY_PREFIX + "alpha", the
     * key read from the file named by its value is stored under "alpha". One unreadable file
     * throws and stops construction.
     */
    private void initializeSecurity(Properties props) {
        fPublicKeyCache = new HashMap<String, PublicKey>();
        fPrivateKeyCache = new HashMap<String, PrivateKey>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(PUBLIC_KEY_PREFIX)) {
                final String spi = key.substring(PUBLIC_KEY_PREFIX.length());
                fPublicKeyCache.put(spi, createPublicKey(props.getProperty(key)));
            } else if (key.startsWith(PRIVATE_KEY_PREFIX)) {
                final String spi = key.substring(PRIVATE_KEY_PREFIX.length());
                fPrivateKeyCache.put(spi, createPrivateKey(props.getProperty(key)));
            }
        }
    }
    
    private String[] fInterfaces;
    public String[] getInterfaces() {
        return fInterfaces;
    }
    /**
     * Setters replace the field directly and return this for chaining; the array passed in is
     * stored as given.
     */
    public SlpProperties setInterfaces(String[] interfaces) {
        fInterfaces = interfaces;
        return this;
    }
    
    private int fPort;
    public int getPort() {
        return fPort;
    }
    public SlpProperties setPort(int port) {
        fPort = port;
        return this;
    }

    private String fScopes;
    public String getScopes() {
        return fScopes;
    }
    public SlpProperties setScopes(String scopes) {
        fScopes = scopes;
        return this;
    }
    
    private String[] fDirectoryAgentAddresses;
    public String[] getDirectoryAgentAddresses() {
        return fDirectoryAgentAddresses;
    }
    public SlpProperties setDirectoryAgentAddresses(String[] addresses) {
        fDirectoryAgentAddresses = addresses;
        return this;
    }
    
    private boolean fNoDirectoryAgentDiscovery;
    public boolean getNoDaDiscovery() {
        return fNoDirectoryAgentDiscovery;
    }
    
    private boolean fTraceDirectoryAgentTraffic;
    public boolean getTraceDaTraffic() {
        return fTraceDirectoryAgentTraffic;
    }
    
    private boolean fTraceMessage;
    public boolean getTraceMessage() {
        return fTraceMessage;
    }
    
    private boolean fTraceDrop;
    public boolean getTraceDrop() {
        return fTraceDrop;
    }
    
    private boolean fTraceRegistration;
    public boolean getTraceReg() {
        return fTraceRegistration;
    }
    
    private int fMulticastTTL;
    public int getMcastTTL() {
        return fMulticastTTL;
    }

    private int fMulticastMaxWait;
    public int getMcastMaxWait() {
        return fMulticastMaxWait;
    }
    
    private int fDatagramMaxTimeout;
    public int getDatagramMaxWait() {
        return fDatagramMaxTimeout;
    }
    
    private int[] fMulticastTimeouts;
    public int[] getMcastTimeouts() {
        return fMulticastTimeouts;
    }
    
    private int[] fDatagramTimeouts;
    public int[] getDatagramTimeouts() {
        return fDatagramTimeouts;
    }
    /**
     * Unlike the chaining setters, this returns nothing, and it does not recompute
     * getDatagramTimeoutSum.
     */
    public void setDatagramTimeouts(int[] timeouts) {
        fDatagramTimeouts = timeouts;
    }
    
    /*
     * Cache this unique value (MaxPossibleTimeout per DAD)
     */
    private int fDatagramTimeoutSum;
    public int getDatagramTimeoutSum() {
        return fDatagramTimeoutSum;
    }
    
    private int fMTU;
    public int getMTU() {
        return fMTU;
    }
    
    private boolean fSecurityEnabled;
    public boolean getSecurityEnabled() {
        return fSecurityEnabled;
    }
    
    private String fSecurityParameterIndex;
    public String getSecurityParameterIndex() {
        return fSecurityParameterIndex;
    }
    
    public SlpProperties setSecurityParameterIndex(String spi) {
        fSecurityParameterIndex = spi;
        return this;
    }
    
    private Map<String, PublicKey> fPublicKeyCache;
    /**
     * Returns the key loaded for an SPI, or null for an unknown SPI. It needs security to have
     * been enabled at construction, since the map is otherwise null.
     */
    public PublicKey getPublicKey(String spi) {
        return fPublicKeyCache.get(spi);
    }
    
    private Map<String, PrivateKey> fPrivateKeyCache;
    /**
     * Private-key counterpart of getPublicKey, with the same null and security-enabled conditions.
     */
    public PrivateKey getPrivateKey(String spi) throws IOException, GeneralSecurityException {
        return fPrivateKeyCache.get(spi);
    }

    private int fWaitTime;
    public int getWaitTime() {
        return fWaitTime;
    }

    private int fConvergenceFailerCount;
    public int getConvergenceFailerCount() {
        return fConvergenceFailerCount;
    }

    /**
     * Read from com.draritra.slp.debug; setDebug changes only this instance, not the property.
     */
    private boolean fDebugging;
    public boolean debugging() {
        return fDebugging;
    }
    public SlpProperties setDebug(boolean enabled) {
        fDebugging = enabled;
        return this;
    }

    /**
     * Both TCP values default to 3000 and, unlike most settings here, have plain void setters.
     */
    private int fTcpConnectTimeout;
    public int getTcpConnectTimeout() {
        return fTcpConnectTimeout;
    }
    public void setTcpConnectTimeout(int timeout) {
        fTcpConnectTimeout = timeout;
    }

    private int fTcpTimeout;
    public int getTcpTimeout() {
        return fTcpTimeout;
    }
    public void setTcpTimeout(int timeout) {
        fTcpTimeout = timeout;
    }
    
    /**
     * Either the JVM default Locale or one built from the locale property; there is no setter, so
     * it is fixed after construction.
     */
    private Locale fLocale;
    public Locale getLocale() {
        return fLocale;
    }
}
