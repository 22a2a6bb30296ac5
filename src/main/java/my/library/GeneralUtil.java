/*
 * Converts digits between the ASCII, Arabic-Indic (U+0660–U+0669) and Persian (U+06F0–U+06F9)
 * ranges, normalizes two Arabic letters to their Persian forms, and builds short initials from
 * names. The three public InputFilter fields are meant to be attached to Android text fields: two
 * scan incoming text and rewrite it through toLatinDigits or toPersianDigits, and the third strips
 * every character outside the three digit ranges. The isXxxDigit predicates decide whether a
 * filter needs to act at all. Every conversion maps one char to one char, so the output always has
 * the input's length.
 */
package my.library;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

@SuppressWarnings("WeakerAccess")
public class GeneralUtil {

	/**
	 * Rewrites typed or pasted text only if it holds at least one Persian or Arabic-Indic digit;
	 * text with none passes through untouched.
	 */
	@Nullable
	public static InputFilter FILTER_TO_LATIN_DIGITS = new InputFilter() {
		@Nullable
		@Override
		public CharSequence filter(@NonNull CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				char ch = source.charAt(i);

				// The first foreign digit found triggers conversion of the whole range from start
				// to end, not just the rest, and the loop stops there.
				if (isPersianDigit(ch) || isArabicDigit(ch)) {
					char[] v = new char[end - start];
					TextUtils.getChars(source, start, end, v, 0);
					String transformed = toLatinDigits(new String(v));
					// Spanned input keeps its styling because its spans are copied onto the new
					// SpannableString; plain input gets a plain String.
					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(transformed);
						end = end > sp.length() ? sp.length() : end;
						TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
						return sp;
					} else {
						return transformed;
					}
				}
			}

			// Returning null tells the InputFilter framework to keep the source text as it is.
			return null;
		}
	};

	/**
	 * Mirrors FILTER_TO_LATIN_DIGITS in the other direction: any ASCII or Arabic-Indic digit
	 * triggers a toPersianDigits rewrite of the range, and text with neither passes through
	 * unchanged.
	 */
	@NonNull
	public static InputFilter FILTER_TO_PERSIAN_DIGITS = new InputFilter() {
		@Nullable
		@Override
		public CharSequence filter(@NonNull CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				char ch = source.charAt(i);

				if (isLatinDigit(ch) || isArabicDigit(ch)) {
					char[] v = new char[end - start];
					TextUtils.getChars(source, start, end, v, 0);
					String transformed = toPersianDigits(new String(v));
					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(transformed);
						end = end > sp.length() ? sp.length() : end;
						TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
						return sp;
					} else {
						return transformed;
					}
				}
			}

			return null;
		}
	};

	/**
	 * The regex is a negated class over 0-9, U+06F0–U+06F9 and U+0660–U+0669, so every other
	 * character is deleted and digits are kept in their own script, for example "a1۲ b" becomes
	 * "1۲".
	 */
	@NonNull
	public static NonValidRemoverFilter FILTER_DIGITS_ONLY = new NonValidRemoverFilter("[^0-9" + Character.toString((char)0x6F0) + "-" + Character.toString((char)0x6F9)+ Character.toString((char)0x660) + "-" + Character.toString((char)0x669) + "]");

	/**
	 * Returns "" for null or blank text. For text made only of ASCII digits and spaces, it returns
	 * the last two digits once spaces are removed ("09 12 345" gives "45", "7" gives "7").
	 * Otherwise it returns the first char, plus U+200C and the first char after the last space
	 * when there is one ("Ali Reza" gives "A", U+200C, "R"). Because the text is trimmed, a last
	 * space can never be the final char.
	 */
	@NonNull
	public static String getInitial(@Nullable String text) {
		if (text == null)
			return "";

		String s = text.trim();
		if (s.length() > 0) {
			if (s.matches("[0-9 ]+")) {
				s = s.replaceAll(" ", "");
				int i = s.length() - 2;
				return s.substring(i < 0 ? 0 : i);
			} else {
				String first = s.substring(0, 1);
				int i = s.lastIndexOf(" ") + 1;
				if (i > 0 && i < s.length())
					return first + "\u200C" + s.substring(i, i + 1);
				else
					return first;

			}
		} else {
			return "";
		}
	}

	/**
	 * Letters are normalized before digits; null passes straight through both steps.
	 */
	@Nullable
	public static String getNormalizedPersian(@Nullable String orgVal) {
		return getNormalizedPersianDigitsOnly(getNormalizedPersianLettersOnly(orgVal));
	}

	/**
	 * normalize Arabic letters to Persian
	 *
	 * @param orgVal normal Arabic string
	 * @return Arabic String in Persian Format;
	 */
	@Nullable
	public static String getNormalizedPersianLettersOnly(@Nullable String orgVal) {
		// Replaces only U+064A with U+06CC and U+0643 with U+06A9; every other char is copied as
		// is, and null gives null.
		if (orgVal != null) {
			int len = orgVal.length();
			StringBuilder dest = new StringBuilder(len);

			for (int i = 0; i < len; i++) {
				char ch = orgVal.charAt(i);
				switch (ch) {
					case '\u064A':
						ch = '\u06CC';
						break;
					case '\u0643':
						ch = '\u06A9';
						break;
				}
				dest.append(ch);
			}

			return dest.toString();
		}
		return null;
	}

	/**
	 * Maps ASCII and Arabic-Indic digits to Persian digits, the same table as toPersianDigits;
	 * chars that are not digits are unchanged, and null is returned as null.
	 */
	@Nullable
	public static String getNormalizedPersianDigitsOnly(@Nullable String orgVal) {

		if (orgVal != null) {
			int len = orgVal.length();
			StringBuilder dest = new StringBuilder(len);

			for (int i = 0; i < len; i++) {
				char ch = orgVal.charAt(i);
				switch (ch) {
					case '1':
						ch = '\u06F1';
						break;
					case '2':
						ch = '\u06F2';
						break;
					case '3':
						ch = '\u06F3';
						break;
					case '4':
						ch = '\u06F4';
						break;
					case '5':
						ch = '\u06F5';
						break;
					case '6':
						ch = '\u06F6';
						break;
					case '7':
						ch = '\u06F7';
						break;
					case '8':
						ch = '\u06F8';
						break;
					case '9':
						ch = '\u06F9';
						break;
					case '0':
						ch = '\u06F0';
						break;
					case '\u0660':
						ch = '\u06F0';
						break;
					case '\u0661':
						ch = '\u06F1';
						break;
					case '\u0662':
						ch = '\u06F2';
						break;
					case '\u0663':
						ch = '\u06F3';
						break;
					case '\u0664':
						ch = '\u06F4';
						break;
					case '\u0665':
						ch = '\u06F5';
						break;
					case '\u0666':
						ch = '\u06F6';
						break;
					case '\u0667':
						ch = '\u06F7';
						break;
					case '\u0668':
						ch = '\u06F8';
						break;
					case '\u0669':
						ch = '\u06F9';
						break;
				}
				dest.append(ch);
			}
			orgVal = dest.toString();
		}
		return orgVal;
	}

	/**
	 * Maps both Persian and Arabic-Indic digits to ASCII, so "۱۲٣" becomes "123"; other chars are
	 * kept, and null gives null.
	 */
	@Nullable
	public static String toLatinDigits(@Nullable String str) {

		String modified = null;
		if (str != null) {
			int len = str.length();
			StringBuilder dest = new StringBuilder(len);

			for (int i = 0; i < len; i++) {
				char ch = str.charAt(i);
				switch (ch) {
					case '\u06F1':
						ch = '1';
						break;
					case '\u06F2':
						ch = '2';
						break;
					case '\u06F3':
						ch = '3';
						break;
					case '\u06F4':
						ch = '4';
						break;
					case '\u06F5':
						ch = '5';
						break;
					case '\u06F6':
						ch = '6';
						break;
					case '\u06F7':
						ch = '7';
						break;
					case '\u06F8':
						ch = '8';
						break;
					case '\u06F9':
						ch = '9';
						break;
					case '\u06F0':
						ch = '0';
						break;
					case '\u0661':
						ch = '1';
						break;
					case '\u0662':
						ch = '2';
						break;
					case '\u0663':
						ch = '3';
						break;
					case '\u0664':
						ch = '4';
						break;
					case '\u0665':
						ch = '5';
						break;
					case '\u0666':
						ch = '6';
						break;
					case '\u0667':
						ch = '7';
						break;
					case '\u0668':
						ch = '8';
						break;
					case '\u0669':
						ch = '9';
						break;
					case '\u0660':
						ch = '0';
						break;
				}

				dest.append(ch);
			}
			modified = dest.toString();
		}

		return modified;
	}

	/**
	 * Maps ASCII and Arabic-Indic digits to Persian digits one char at a time; Persian digits and
	 * any other char are copied unchanged.
	 */
	@Nullable
	public static String toPersianDigits(@Nullable String str) {

		String modified = null;
		if (str != null) {
			int len = str.length();
			StringBuilder dest = new StringBuilder(len);
			for (int i = 0; i < len; i++) {
				char ch = str.charAt(i);
				switch (ch) {
					case '1':
						ch = '\u06F1';
						break;
					case '2':
						ch = '\u06F2';
						break;
					case '3':
						ch = '\u06F3';
						break;
					case '4':
						ch = '\u06F4';
						break;
					case '5':
						ch = '\u06F5';
						break;
					case '6':
						ch = '\u06F6';
						break;
					case '7':
						ch = '\u06F7';
						break;
					case '8':
						ch = '\u06F8';
						break;
					case '9':
						ch = '\u06F9';
						break;
					case '0':
						ch = '\u06F0';
						break;
					case '\u0661':
						ch = '\u06F1';
						break;
					case '\u0662':
						ch = '\u06F2';
						break;
					case '\u0663':
						ch = '\u06F3';
						break;
					case '\u0664':
						ch = '\u06F4';
						break;
					case '\u0665':
						ch = '\u06F5';
						break;
					case '\u0666':
						ch = '\u06F6';
						break;
					case '\u0667':
						ch = '\u06F7';
						break;
					case '\u0668':
						ch = '\u06F8';
						break;
					case '\u0669':
						ch = '\u06F9';
						break;
					case '\u0660':
						ch = '\u06F0';
						break;
				}

				dest.append(ch);
			}
			modified = dest.toString();
		}

		return modified;
	}

	/**
	 * True only for ASCII '0'–'9'; Unicode digits from other scripts give false.
	 */
	public static boolean isLatinDigit(char c) {
		switch (c) {
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '0':
				return true;
			default:
				return false;
		}
	}

	/**
	 * True only for U+0660–U+0669.
	 */
	public static boolean isArabicDigit(char c) {
		switch (c) {
			case '\u0661':
			case '\u0662':
			case '\u0663':
			case '\u0664':
			case '\u0665':
			case '\u0666':
			case '\u0667':
			case '\u0668':
			case '\u0669':
			case '\u0660':
				return true;
			default:
				return false;
		}
	}

	/**
	 * True only for U+06F0–U+06F9.
	 */
	public static boolean isPersianDigit(char c) {
		switch (c) {
			case '\u06F1':
			case '\u06F2':
			case '\u06F3':
			case '\u06F4':
			case '\u06F5':
			case '\u06F6':
			case '\u06F7':
			case '\u06F8':
			case '\u06F9':
			case '\u06F0':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Removes every match of the regex it is given. Unlike the two digit filters, it always
	 * returns a new value, even when nothing was removed.
	 */
	private static class NonValidRemoverFilter implements InputFilter {
		private String nonValidSet;

		NonValidRemoverFilter(String nonValidSet) {
			this.nonValidSet = nonValidSet;
		}
		@Nullable
		@Override
		public CharSequence filter(@NonNull CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			char[] v = new char[end - start];
			TextUtils.getChars(source, start, end, v, 0);
			String transformed = new String(v).replaceAll(nonValidSet, "");
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(transformed);
				end = end > sp.length() ? sp.length() : end;
				TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
				return sp;
			} else {
				return transformed;
			}
		}
	}
}
