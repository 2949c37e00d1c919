package org.webmacro;

/**
 * STAND-IN for WebMacro's broker: templates are given their text directly, so there is nothing to load.
 */
public class Broker {
}
