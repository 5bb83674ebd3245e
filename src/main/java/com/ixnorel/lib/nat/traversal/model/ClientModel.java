package com.ixnorel.lib.nat.traversal.model;

import java.util.Map;

/**
 * An announced agent: the arguments it sent with ANNOUNCE and its idle timer (5 minutes at
 * the start).
 */
public class ClientModel {
	private final Map<ArgId, String> mProperties;
	private final Timer mTimer = new Timer();

	public ClientModel(Map<ArgId, String> properties) {
		mProperties = properties;
		mTimer.setMin(5);
	}

	public Map<ArgId, String> getProperties() {
		return mProperties;
	}

	public boolean isUuidMatch(String uuid) {
		return uuid != null && uuid.equals(mProperties.get(ArgId.UUID));
	}

	public Timer getTimer() {
		return mTimer;
	}

	/**
	 * A deadline some minutes from when it was last set.
	 */
	public static class Timer {
		private volatile long mEnd;

		public void setMin(int minutes) {
			mEnd = System.currentTimeMillis() + minutes * 60000L;
		}

		public boolean isElapsed() {
			return System.currentTimeMillis() >= mEnd;
		}
	}
}
