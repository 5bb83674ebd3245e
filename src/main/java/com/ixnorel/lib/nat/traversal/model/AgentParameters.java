package com.ixnorel.lib.nat.traversal.model;

/**
 * Agent parameters, given on the command line as NAME=value.
 */
public enum AgentParameters {
	KEYSTORE_PATH, KEYSTORE_PASSWORD, LOCAL_PORT, PUBLIC_LIST_ENABLED;

	/**
	 * The parameter of that name, or null.
	 */
	public static AgentParameters lookup(String name) {
		for (AgentParameters param : values()) {
			if (param.name().equals(name)) {
				return param;
			}
		}
		return null;
	}
}
