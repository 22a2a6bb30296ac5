/*
 * Holds a major.minor.patch version parsed from a dotted string and orders two versions field by
 * field. 0.0.0 is the "unset" value: both the empty constructor and a failed parse in the String
 * constructor leave it, and isValid treats it as invalid.
 */
package my.library;

import android.support.annotation.NonNull;

import java.text.ParseException;

@SuppressWarnings("unused")
public class VersionDetail {
	private final String LOG_TAG = getClass().getSimpleName();

	private int major;
	private int minor;
	private int patch;

	public VersionDetail() {
		major = 0;
		minor = 0;
		patch = 0;
	}

	/**
	 * A parse failure is swallowed and leaves 0.0.0 ("1.x.3" too), so check isValid().
	 */
	public VersionDetail(@NonNull String versionNumber) {
		try {
			parse(versionNumber);
		} catch (ParseException ignored) {
			major = 0;
			minor = 0;
			patch = 0;
		}
	}

	public void parse(@NonNull String versionNumber) throws ParseException {
		String[] parts = versionNumber.split("\\.");
		// Fewer than three parts, such as "1.2", fails before any field changes.
		if (parts.length < 3) {
			throw new ParseException("failed to parse " + versionNumber + " as a version number.", 0);
		}
		try {
			// Fields are assigned one by one, so when called directly, "1.x.3" leaves major set to
			// 1 before the exception.
			major = Integer.parseInt(parts[0]);
			minor = Integer.parseInt(parts[1]);
			patch = Integer.parseInt(parts[2]);
		} catch (NumberFormatException ignored) {
			throw new ParseException("failed to parse " + versionNumber + " as a version number.", 0);
		}
	}

	/**
	 * Any version with a nonzero field counts as valid, including negatives, which parseInt
	 * accepts, such as "-1.0.0".
	 */
	public boolean isValid() {
		return (major != 0 || minor != 0 || patch != 0);
	}

	/**
	 * @param another version detail to compare with
	 * @return 1 if this > another
	 *        -1 if this < another
	 * 		   0 if this == another
	 */
	public int compare(@NonNull VersionDetail another) {
		// Compares numerically with major taking priority, then minor, then patch, so 1.10.0 is
		// greater than 1.9.5.
		if (major > another.major)
			return 1;
		else if (major < another.major)
			return -1;
		else if (minor > another.minor)
			return 1;
		else if (minor < another.minor)
			return -1;
		else if (patch > another.patch)
			return 1;
		else if (patch < another.patch)
			return -1;
		else
			return 0;
	}
}
