/*
 * Stand-in for the maker's cryptography library (see CryptographyFactory).
 */
package ch.e2e.crypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public final class Decrypt {

	private final String configuration;

	Decrypt(String configuration) {
		this.configuration = configuration;
	}

	public InputStream getCipherInputStream(File file) throws IOException {
		return getCipherInputStream(new FileInputStream(file));
	}

	/**
	 * Input that does not start with the header was not encrypted here and is refused, as a real
	 * cipher could not read it either.
	 */
	public InputStream getCipherInputStream(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[CryptographyFactory.HEADER.length];
		data.readFully(header);
		if (!Arrays.equals(header, CryptographyFactory.HEADER)) {
			throw new IOException("Not encrypted");
		}
		byte[] iv = new byte[CryptographyFactory.IV_LENGTH];
		data.readFully(iv);
		return new CipherInputStream(data, CryptographyFactory.cipher(Cipher.DECRYPT_MODE, configuration, iv));
	}
}
