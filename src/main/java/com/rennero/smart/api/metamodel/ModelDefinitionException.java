package com.rennero.smart.api.metamodel;

/** A request that does not fit the resource definition (unknown field, for example). */
public class ModelDefinitionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelDefinitionException(String message) {
		super(message);
	}
}
