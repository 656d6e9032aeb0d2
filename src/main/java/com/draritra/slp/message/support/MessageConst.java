/*
 * Constants that any type implementing or importing MessageConst can use: string keys, uppercase
 * word values, separators and single-byte values, with no behaviour of their own.
 */
package com.draritra.slp.message.support;

public interface MessageConst {
	
	/**
	 * Each key's value is its constant name written in camelCase, so XID becomes "xid".
	 */
	public static final String XID = "xid";
	public static final String LOCALE = "locale";
	public static final String SECURITY_PARAMETER_INDEX = "securityParameterIndex";
	public static final String SCOPES = "scopes";
	public static final String SERVICE_TYPES = "serviceTypes";
	public static final String PREVIOUS_RESPONDERS = "previousResponders";
	public static final String ERROR_CODE = "errorCode";
	public static final String STATELESS_BOOT_TIMESTAMP = "statelessBootTimestamp";
	public static final String SERVICE_URL = "serviceUrl";
	public static final String SERVICE_URLS = "serviceUrls";
	public static final String NAMING_AUTHORITY = "namingAuthority";
	public static final String TAGS = "tags";
	public static final String ATTRIBUTES = "attributes";
	
	/**
	 * Unlike the keys above, these two values are uppercase words.
	 */
	public static final String ALL = "ALL";
	public static final String IANA = "IANA";
	
	public static final String EMPTY_STRING = "";
	public static final String SLASHSLASH = "//";
	public static final String COLON = ":";
	/**
	 * Each of these holds a single byte, with values 2 and 0.
	 */
	public static final byte   BYTE_VERSION_2 = (byte)0x02;
	public static final byte   BYTE_ZERO = (byte)0x00;
	
}
