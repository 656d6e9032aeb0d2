package com.draritra.slp.message.support;

/**
 * Interface definition for composite message elements.
 */
public interface MessageEncoder {
	
	/**
	 * will return the size of what getBytes will return. For variable size elements, like Strings, 
	 * this must be one larger than the number of characters or bytes contained in the string, to include the length parameter.
	 */
	int getSize();

	/**
	 * Get the bytes that represent this data, complete with length parameters for variable size data
	 */
	byte[] getBytes();
}
