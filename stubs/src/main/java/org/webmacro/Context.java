package org.webmacro;

import java.util.HashMap;

/**
 * STAND-IN for WebMacro's context: the names and values a template refers to as $name.
 */
public class Context extends HashMap<Object, Object> {

	private static final long serialVersionUID = 1L;
}
