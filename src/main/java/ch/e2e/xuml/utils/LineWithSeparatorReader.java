/*
 * Line source whose lines keep their trailing separator where present; null marks end of input.
 */
package ch.e2e.xuml.utils;

import java.io.Closeable;
import java.io.IOException;

public interface LineWithSeparatorReader extends Readable, Closeable {

	String readLineWithSeparator() throws IOException;

}
