package com.rennero.raymedi.common.util;

/**
 * A debug manager that DebugUtil keeps in its list; each one has a unique name.
 */
public interface CommonDebugInterface {

	String getDebugManagerName();
}
