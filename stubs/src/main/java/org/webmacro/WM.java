package org.webmacro;

/**
 * STAND-IN for WebMacro's engine: hands out a fresh context for each evaluation.
 */
public class WM implements WebMacro {

	private final Broker broker = new Broker();

	public Context getContext() {
		return new Context();
	}

	public Broker getBroker() {
		return broker;
	}
}
