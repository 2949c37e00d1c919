package org.webmacro;

/**
 * STAND-IN for WebMacro (not served on Maven Central): the engine interface the outbound code uses, see
 * {@link org.webmacro.engine.StringTemplate} for the template rules.
 */
public interface WebMacro {

	Context getContext();

	Broker getBroker();
}
