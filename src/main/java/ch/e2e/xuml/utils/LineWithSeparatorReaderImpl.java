/*
 * Reads lines through a Scanner on the wrapped reader and returns each with the exact separator
 * that ended it, e.g. "a\r\nb" gives "a\r\n", then "b", then null. Read failures that Scanner
 * would hide are rethrown as IOException.
 */
package ch.e2e.xuml.utils;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Scanner;
import java.util.regex.MatchResult;

public class LineWithSeparatorReaderImpl extends FilterReader implements LineWithSeparatorReader {

	private final LineScanner scanner;

	public LineWithSeparatorReaderImpl(Reader in) {
		super(in);
		scanner = new LineScanner(in);
	}

	@Override
	public String readLineWithSeparator() throws IOException {
		final String s;
		// Holding the reader's lock makes the check and the read one step, so concurrent callers
		// cannot take the same line.
		synchronized(lock) {
			s = scanner.hasNextLine() ? scanner.nextLine() : null;
		}
		return s;
	}

	private static class LineScanner {

		private final Scanner scanner;

		public LineScanner(Readable readable) {
			scanner = new Scanner(readable);
		}

		public boolean hasNextLine() throws IOException {
			final boolean hasNextLine = scanner.hasNextLine();
			// Scanner keeps a read failure to itself and reports it as the end of input.
			if (scanner.ioException() != null) {
				throw scanner.ioException();
			}
			return hasNextLine;
		}

		public String nextLine() {
			String line = scanner.nextLine();
			String sep = lineSeparator();
			return sep == null ? line : line + sep;
		}

		/**
		 * After nextLine, the last match is Scanner's line pattern, whose first group is the
		 * separator; it is null for a final line without one, and no prior match throws
		 * IllegalStateException, both giving the bare line.
		 */
		public String lineSeparator() {
			try {
				MatchResult match = scanner.match();
				return match.group(1);
			} catch (IllegalStateException ignored) {
				return null;
			}
		}

	}

}
