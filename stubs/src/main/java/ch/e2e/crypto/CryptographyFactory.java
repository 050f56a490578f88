/*
 * Stand-in for the maker's cryptography library, which no registry serves: AES from javax.crypto,
 * keyed by the configuration's name. Only the members this project calls.
 */
package ch.e2e.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptographyFactory {

	/** What every encrypted stream starts with, ahead of the IV and the cipher text. */
	static final byte[] HEADER = "E2ECRYPT".getBytes(StandardCharsets.US_ASCII);
	static final int IV_LENGTH = 16;

	private CryptographyFactory() {
	}

	public static Encrypt getEncryption(String configuration) {
		return new Encrypt(configuration);
	}

	public static Decrypt getDecryption(String configuration) {
		return new Decrypt(configuration);
	}

	static Cipher cipher(int mode, String configuration, byte[] iv) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(configuration.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
