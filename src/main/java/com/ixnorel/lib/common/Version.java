package com.ixnorel.lib.common;

/**
 * Software version major.minor.revision. toString() gives "major.minor", toStringSub() adds the
 * revision ("major.minor.revision"); getVersionSub() is the revision.
 */
public class Version implements Comparable<Version> {

	private final int mMajor;
	private final int mMinor;
	private final int mRevision;

	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	public Version(int major, int minor, int revision) {
		mMajor = major;
		mMinor = minor;
		mRevision = revision;
	}

	/**
	 * Parses "major.minor" or "major.minor.revision".
	 * @throws NumberFormatException when the text is no such version.
	 */
	public static Version parse(String text) {
		String[] parts = text.trim().split("\\.");
		if (parts.length < 2 || parts.length > 3) throw new NumberFormatException("Not a version: "+text);
		return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts.length == 3 ? Integer.parseInt(parts[2]) : 0);
	}

	public int getVersionSub() {
		return mRevision;
	}

	public String toStringSub() {
		return mMajor+"."+mMinor+"."+mRevision;
	}

	@Override
	public String toString() {
		return mMajor+"."+mMinor;
	}

	@Override
	public int compareTo(Version other) {
		if (mMajor != other.mMajor) return Integer.compare(mMajor, other.mMajor);
		if (mMinor != other.mMinor) return Integer.compare(mMinor, other.mMinor);
		return Integer.compare(mRevision, other.mRevision);
	}
}
