package com.ixnorel.lib.encryption;

import static org.junit.jupiter.api.Assertions.*;

import com.pelderen.lib.Converter;
import java.io.File;
import java.nio.file.Files;
import java.security.*;
import java.util.Arrays;
import javax.crypto.BadPaddingException;
import javax.crypto.spec.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataCipherTest {

	@TempDir
	File mDir;

	static SecretKeySpec key(int fill) {
		byte[] bytes = new byte[16];
		Arrays.fill(bytes, (byte) fill);
		return new SecretKeySpec(bytes, "AES");
	}

	/** RSA on bytes, files, Base64 text; keys from DER files, key bytes, JKS key and trust store */
	@Test
	void rsa() throws Exception {
		DataCipher cipher = new DataCipher();
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		File priv = new File(mDir, "priv"), pub = new File(mDir, "pub");
		Files.write(priv.toPath(), pair.getPrivate().getEncoded());
		Files.write(pub.toPath(), pair.getPublic().getEncoded());
		byte[] data = "DCW20".getBytes();
		byte[] enc = cipher.encryptByteArray(data, cipher.getPublic(pub.getPath()));
		assertArrayEquals(data, cipher.decryptByteArray(enc, cipher.getPrivate(priv.getPath())));
		PrivateKey fromBytes = cipher.getPrivateKeyFromString(pair.getPrivate().getEncoded());
		assertArrayEquals(data, cipher.decryptByteArray(enc, fromBytes));

		DataCipher.loadKeystore("/keys/test.jks", "secret");
		PrivateKey storeKey = cipher.getPrivateKeyFromKeyStore("secret", "key");
		PublicKey trusted = cipher.getPublicKeyFromTrustStore("/keys/test.jks", "secret", "trusted");
		File out = new File(mDir, "enc"), back = new File(mDir, "dec");
		cipher.encryptFile(data, out, storeKey);
		cipher.decryptFile(cipher.getFileInBytes(out), back, trusted);
		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
		assertEquals("Grüße", cipher.decryptText(cipher.encryptText("Grüße", storeKey), trusted));
	}

	/** AES/CBC/PKCS5PADDING with an IV, plain AES without, and AES block by block */
	@Test
	void aes() throws Exception {
		byte[] data = "0123456789abcdef".repeat(3).getBytes();
		DataCipher cbc = new DataCipher(CipherConstants.DEFAULT_SYMMETRIC_CIPHER_ALGORITHM);
		IvParameterSpec iv = new IvParameterSpec(RandomKeyString.generateRandomByteArray(16));
		assertArrayEquals(data, cbc.decryptByteArray(cbc.encryptByteArray(data, key(1), iv), key(1), iv));
		DataCipher aes = new DataCipher(CipherConstants.CIPHER_ALGORITHM_AES);
		assertEquals("text", aes.decryptText(Converter.toBase64(aes.encryptByteArray("text".getBytes(), key(1))), key(1)));
		DataCipher blocks = new DataCipher("AES/ECB/NoPadding");
		byte[] enc = blocks.encryptMultipleBlockByteArray(data, key(1));
		assertArrayEquals(blocks.encryptByteArray(data, key(1)), enc);
		assertArrayEquals(data, blocks.decryptMultipleBlockByteArray(enc, key(1)));
		assertNull(blocks.encryptMultipleBlockByteArray(new byte[0], key(1)));
	}

	/** A wrong key is refused; a missing trust store gives null */
	@Test
	void wrongKeyAndMissingStore() throws Exception {
		DataCipher cbc = new DataCipher(CipherConstants.DEFAULT_SYMMETRIC_CIPHER_ALGORITHM);
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		byte[] enc = cbc.encryptByteArray("secret".getBytes(), key(1), iv);
		assertThrows(BadPaddingException.class, () -> cbc.decryptByteArray(enc, key(2), iv));
		assertNull(cbc.getPublicKeyFromTrustStore("/keys/none.jks", "secret", "trusted"));
	}

	/** XOR key combining, every byte kept as one char; keys of different lengths give "" or zeros */
	@Test
	void xor() throws Exception {
		DataCipher cipher = new DataCipher();
		assertEquals("\u0003\u0001", cipher.combineKeysUsingXor("ab", "bc"));
		assertEquals("\u0003\u0001", cipher.combineKeysUsingXor("ab".getBytes(), "bc".getBytes()));
		assertEquals("\u0081\u00ff", cipher.combineKeysUsingXor(new byte[] {(byte) 0x80, 0x0f}, new byte[] {1, (byte) 0xf0}));
		assertArrayEquals(new byte[] {3, 1}, cipher.combineByteArrayKeysUsingXor("ab".getBytes(), "bc".getBytes()));
		assertEquals("", cipher.combineKeysUsingXor("ab", "abc"));
		assertArrayEquals(new byte[2], cipher.combineByteArrayKeysUsingXor("ab".getBytes(), "b".getBytes()));
	}
}
