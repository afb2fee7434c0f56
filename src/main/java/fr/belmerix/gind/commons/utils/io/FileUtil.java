package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

	/**
	 * The text of the file, read as UTF-8.
	 */
	public static String getContents(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return getContents(in);
		}
	}

	/**
	 * The text of the stream, read as UTF-8 to its end.
	 */
	public static String getContents(InputStream in) throws IOException {
		// Reads the whole stream into memory and leaves it open, so closing it stays with the
		// caller.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
