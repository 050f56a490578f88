/*
 * Reads lines with BufferedReader, which strips "\n", "\r" or "\r\n", then appends "\n", so every
 * returned line, even a final unterminated one, ends in a Unix separator.
 */
package ch.e2e.xuml.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConvertToUnixLineSeparatorLineReader extends BufferedReader implements LineWithSeparatorReader {

	private static final char LF = '\n';

	public ConvertToUnixLineSeparatorLineReader(Reader in) {
		super(in);
	}

	@Override
	public String readLineWithSeparator() throws IOException {
		String line = readLine();
		return line == null ? null : line + LF;
	}

}
