package version.runtime.internal;

public final class Intrinsics {

	private Intrinsics() {
	}

	/**
	 * Throws a NullPointerException naming the parameter when its value is null.
	 */
	public static void checkNotNullParameter(Object value, String paramName) {
		if (value == null) {
			throw new NullPointerException(
					"Parameter specified as non-null is null: parameter " + paramName);
		}
	}
}
