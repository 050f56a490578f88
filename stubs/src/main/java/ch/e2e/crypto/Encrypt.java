/*
 * Stand-in for the maker's cryptography library (see CryptographyFactory).
 */
package ch.e2e.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public final class Encrypt {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String configuration;

	Encrypt(String configuration) {
		this.configuration = configuration;
	}

	public OutputStream getCipherOutputStream(File file) throws IOException {
		return getCipherOutputStream(new FileOutputStream(file));
	}

	/**
	 * Writes the header and a random IV at once; the cipher text is complete once the returned
	 * stream is closed.
	 */
	public OutputStream getCipherOutputStream(OutputStream out) throws IOException {
		byte[] iv = new byte[CryptographyFactory.IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = CryptographyFactory.cipher(Cipher.ENCRYPT_MODE, configuration, iv);
		out.write(CryptographyFactory.HEADER);
		out.write(iv);
		return new CipherOutputStream(out, cipher);
	}
}
