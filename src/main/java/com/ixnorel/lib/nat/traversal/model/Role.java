package com.ixnorel.lib.nat.traversal.model;

/**
 * Side of an agent in a TCP bridge.
 */
public enum Role {
	MASTER, SLAVE, UNDEFINED;

	public String getName() {
		return name();
	}

	/**
	 * The role of that name, or UNDEFINED.
	 */
	public static Role lookup(String name) {
		for (Role role : values()) {
			if (role != UNDEFINED && role.name().equals(name)) {
				return role;
			}
		}
		return UNDEFINED;
	}
}
