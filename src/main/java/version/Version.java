/*
 * Immutable three-part version number in which each part must be 0 to 255; the parts are packed
 * into one int so that equality, hashing and ordering all compare that single value.
 */
package version;

import kotlin.jvm.internal.Intrinsics;

public final class Version implements Comparable<Version> {

	public final static Version CURRENT_VERSION = new Version(1, 3, 31);

	private final int major;

	private final int minor;

	private final int patch;

	private final int packed;

	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.packed = encode(major, minor, patch);
	}

	private final int encode(int major, int minor, int patch) {
		boolean outOfRange = true;
		// A value outside 0 to 255 would spill into the neighbouring byte and break ordering, so
		// it is rejected.
		if (0 <= major && major <= 255 && 0 <= minor && minor <= 255
				&& 0 <= patch && patch <= 255) {
			outOfRange = false;
		}
		if (outOfRange) {
			throw new IllegalArgumentException(
					"Version components are out of range: " + major + "." + minor
							+ "." + patch);
		}
		// Example: 1.3.31 packs to 65536 + 768 + 31 = 66335.
		return (major << 16) + (minor << 8) + patch;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		Version that = obj instanceof Version ? (Version) obj : null;
		if (that != null) {
			if (this.packed == that.packed) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Version other) {
		Intrinsics.checkNotNullParameter(other, "other");
		// Packed values lie between 0 and 16777215, so the subtraction cannot overflow, and its
		// sign gives the order.
		return this.packed - other.packed;
	}

	@Override
	public int hashCode() {
		return this.packed;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
