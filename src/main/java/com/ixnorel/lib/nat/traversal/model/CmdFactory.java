package com.ixnorel.lib.nat.traversal.model;

import java.util.Map;

/**
 * Builds the text of a command: one line "NAME|value" per argument, then the line "#COMMAND".
 */
public class CmdFactory {
	public static String build(CmdId cmdId) {
		return "#" + cmdId.name() + "\n";
	}

	public static String build(CmdId cmdId, Map<ArgId, String> args) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<ArgId, String> arg : args.entrySet()) {
			sb.append(arg.getKey().name()).append('|').append(arg.getValue()).append('\n');
		}
		return sb.append(build(cmdId)).toString();
	}
}
