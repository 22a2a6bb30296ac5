package my.library;

@SuppressWarnings("unused")
public class GeneralConstants {

	/**
	 * Each embedding or override opened with one of these four stays in effect until a matching
	 * UNICODE_PDF closes it.
	 */
	public static final String UNICODE_LRE = "\u202A";  // Left-To-Right Embedding
	public static final String UNICODE_RLE = "\u202B";  // Right-To-Left Embedding
	public static final String UNICODE_LRO = "\u202D";  // Left-To-Right Override
	public static final String UNICODE_RLO = "\u202E";  // Right-To-Left Override
	public static final String UNICODE_PDF = "\u202C";  // Pop Directional Formatting - Applies to RLE, LRE, RLO, LRO.

	/**
	 * Marks set direction at a single point and need no closing character.
	 */
	public static final String UNICODE_LRM = "\u200E";  // Left-To-Right Mark
	public static final String UNICODE_RLM = "\u200F";  // Right-To-Left Mark

	/**
	 * Isolates are closed by UNICODE_PDI, not UNICODE_PDF; pairing them wrongly leaves the
	 * direction open.
	 */
	public static final String UNICODE_LRI = "\u2066";  // Left-To-Right Isolate (LRI)
	public static final String UNICODE_RLI = "\u2067";  // Right-To-Left Isolate (RLI)
	public static final String UNICODE_FSI = "\u2068";  // First Strong Isolate (FSI)
	public static final String UNICODE_PDI = "\u2069";  // Pop Directional Isolate (PDI)
}
