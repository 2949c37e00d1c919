package com.rennero.raymedi.common.gwt.client;

import java.util.HashMap;

/**
 * A writer of the GWT/AJAX remote write: performs the database write that the posted map describes and
 * answers the result map sent back to the client.
 */
public interface DBWriter {

	HashMap<String, Object> write(HashMap<String, Object> data) throws Exception;
}
