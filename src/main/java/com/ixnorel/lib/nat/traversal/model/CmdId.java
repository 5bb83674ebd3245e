package com.ixnorel.lib.nat.traversal.model;

/**
 * Commands, sent as a line "#NAME".
 */
public enum CmdId {
	KEEP_ALIVE, ANNOUNCE, LIST, LIST_ADD_KNOWN_KEY, LIST_CLEAR_KNOWN_KEY, LIST_START, LIST_ITEM, LIST_FINISHED,
	TCP_BRIDGE, TCP_BRIDGE_START, TCP_BRIDGE_SOCKET, TCP_BRIDGE_ESTABLISHED, CLOSE, UNDEFINED;

	/**
	 * The command of a line "#NAME", or UNDEFINED.
	 */
	public static CmdId lookup(String line) {
		for (CmdId id : values()) {
			if (id != UNDEFINED && line.equals("#" + id.name())) {
				return id;
			}
		}
		return UNDEFINED;
	}
}
