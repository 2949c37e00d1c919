package org.webmacro;

/**
 * STAND-IN for WebMacro's template interface.
 */
public interface Template {

	void parse() throws Exception;

	String evaluateAsString(Context context) throws Exception;
}
