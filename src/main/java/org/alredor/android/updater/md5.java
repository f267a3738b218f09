package org.alredor.android.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A checksum list in md5sum's format, one "<checksum>  <path>" or "<checksum> *<path>" line per
 * file. Each path is taken relative to the given prefix.
 */
public class md5 {
	/**
	 * Group 1 is the checksum and group 2 the path, which may contain spaces; the optional '*' is
	 * md5sum's binary-mode marker.
	 */
	private static final Pattern LINE = Pattern.compile("^(\\S+)\\s+\\*?(.+)$");

	public final List<Entry> entries = new ArrayList<Entry>();
	private boolean valid = true;

	public md5(File list, String prefix) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
			new FileInputStream(list), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped and do not make the list invalid.
				if (line.trim().length() == 0) continue;
				Matcher matcher = LINE.matcher(line.trim());
				// A bad line marks the list invalid, but parsing goes on, so entries still holds
				// every good line.
				if (!matcher.matches()) {
					valid = false;
					continue;
				}
				// The prefix is concatenated, not joined, so it needs its own trailing separator:
				// "base/" + "config.txt".
				entries.add(new Entry(new File(prefix + matcher.group(2)),
					matcher.group(1)));
			}
		} catch (IOException e) {
			// A read error partway keeps the entries already read.
			valid = false;
		}
	}

	/** False when the list could not be read or a non-blank line has no checksum and path. */
	public boolean isValid() {
		return valid;
	}

	public static class Entry {
		private final File ref;
		private final String sum;

		Entry(File ref, String sum) {
			this.ref = ref;
			this.sum = sum;
		}

		public File getRef() {
			return ref;
		}

		public String getSum() {
			return sum;
		}
	}
}
