package com.ixnorel.lib.nat.traversal.model;

/**
 * Names of the argument lines ("NAME|value") that come before a command line.
 */
public enum ArgId {
	CLIENT_KEY, NAME, UUID, ROLE, UNDEFINED;

	/**
	 * The argument of that name, or UNDEFINED.
	 */
	public static ArgId lookup(String name) {
		for (ArgId id : values()) {
			if (id != UNDEFINED && id.name().equals(name)) {
				return id;
			}
		}
		return UNDEFINED;
	}
}
