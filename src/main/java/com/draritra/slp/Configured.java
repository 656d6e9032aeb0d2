package com.draritra.slp;

/**
 * Provides functionality to return configuration properties.
 */
public abstract class Configured {

    /**
     * Properties to configure the stack.
     */
    private final SlpProperties fProperties;

    /**
     * Default constructor.
     *
     * @param properties configuration
     */
    public Configured(SlpProperties properties) {
        // The properties are held as given and shared by every object built from them. Subclasses
        // reach them only through getProperties.
        fProperties = properties;
    }

    /**
     * Returns the configuration properties.
     *
     * @return the configuration properties
     */
    public final SlpProperties getProperties() {
        return fProperties;
    }

}
