package com.ixnorel.lib.encryption;

import com.pelderen.lib.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides an abstraction to ease The crypto operations on the added
 * data.
 *
 */
public class DataCipher {

	/**
	 * Every method re-initialises this one Cipher, so the instance must not be used by two threads
	 * at once.
	 */
	private Cipher mCipher;

	/**
	 * This field is static, so loadKeystore replaces it for all instances. It stays null until
	 * loadKeystore runs, and until then getPrivateKeyFromKeyStore returns null.
	 */
	private static KeyStore mKeyStore;

	/**
	 * This is the constructor for data ciphers object, it instantiates a new
	 * RSA cipher.
	 *
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public DataCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, KeyStoreException {
		// Plain "RSA" with no mode or padding takes the provider's defaults, so both ends must use
		// the same provider defaults.
		mCipher = Cipher.getInstance("RSA");
	}

	public DataCipher(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
		mCipher = Cipher.getInstance(algorithm);
	}

	/**
	 * this is the getter for the cipher object
	 *
	 * @return encryption object cipher.
	 */
	public Cipher getCipher() {
		return mCipher;
	}

	/**
	 * The file must hold DER-encoded PKCS#8 bytes, not PEM text.
	 */
	public PrivateKey getPrivate(String filename) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(spec);
	}

	public PrivateKey getPrivateKeyFromString(byte[] keyBytes) throws Exception {
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(spec);
	}

	public PrivateKey getPrivate(String filename, String algorithm) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance(algorithm);
		return kf.generatePrivate(spec);
	}

	/**
	 * Returns null when the classpath resource is absent, instead of throwing.
	 */
	public PrivateKey getPrivateKey(String algorithm) throws Exception {
		InputStream privateKeyIs = DataCipher.class.getResourceAsStream("/com/ixnorel/bm5/resources/keys/privateKey.key");
		if (privateKeyIs != null) {
			byte[] keyBytes = Converter.getByteArrayFromStream(privateKeyIs);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance(algorithm);
			return kf.generatePrivate(spec);
		} else {
			return null;
		}
	}

	/**
	 * The file must hold DER-encoded X.509 SubjectPublicKeyInfo bytes.
	 */
	public PublicKey getPublic(String filename) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
	}

	public PublicKey getPublic(String filename, String algorithm) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance(algorithm);
		return kf.generatePublic(spec);
	}

	public PublicKey getPublicKey(String algorithm) throws Exception {
		InputStream publicKeyIs = DataCipher.class.getResourceAsStream("/com/ixnorel/bm5/common/resources/keys/publicKey.key");
		if (publicKeyIs != null) {
			byte[] keyBytes = Converter.getByteArrayFromStream(publicKeyIs);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance(algorithm);
			return kf.generatePublic(spec);
		} else {
			return null;
		}
	}

	/**
	 * The path is resolved on the classpath, and a missing resource returns null. A certificate
	 * entry yields the certificate's public key. Any other alias is read as a key with the store
	 * password and cast, so an unknown alias returns null.
	 */
	public PublicKey getPublicKeyFromTrustStore(String trustStorePath, String storePassword, String keyAlias)
			throws Exception {
		Key key = null;
		KeyStore trustStore = KeyStore.getInstance("JKS");
		try (InputStream stream = DataCipher.class.getResourceAsStream(trustStorePath)) {
			if (stream != null) {
				trustStore.load(stream, storePassword.toCharArray());
				if (trustStore.isCertificateEntry(keyAlias)) {
					Certificate cert = trustStore.getCertificate(keyAlias);
					key = cert.getPublicKey();
				} else {
					key = trustStore.getKey(keyAlias, storePassword.toCharArray());
				}
			}
		}
		return (PublicKey) key;
	}

	public PrivateKey getPrivateKeyFromKeyStore(String storePassword, String keyAlias) throws Exception {
		Key key = null;
		if (mKeyStore != null) {
			key = mKeyStore.getKey(keyAlias, storePassword.toCharArray());
		}
		return (PrivateKey) key;
	}

	/**
	 * If the resource is missing, mKeyStore is replaced by an unloaded store, and later getKey
	 * calls on it throw KeyStoreException.
	 */
	public static void loadKeystore(String trustStorePath, String storePassword)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		mKeyStore = KeyStore.getInstance("JKS");
		try (InputStream stream = DataCipher.class.getResourceAsStream(trustStorePath)) {
			if (stream != null) {
				mKeyStore.load(stream, storePassword.toCharArray());
			}
		}
	}

	

	/**
	 * This method is used to encrypt the added byte array and write it to the
	 * specified file
	 *
	 * @param input
	 * @param output
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void encryptFile(byte[] input, File output, PrivateKey key) throws IOException, GeneralSecurityException {

		// Encrypting with the private key pairs with decryptFile, which decrypts with the public
		// key.
		mCipher.init(Cipher.ENCRYPT_MODE, key);
		writeToFile(output, mCipher.doFinal(input));
	}

	/**
	 * This method is used to encrypt the added byte array and return the encrypted value.
	 *
	 * @param input
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] encryptByteArray(byte[] input, PublicKey key) throws IOException, GeneralSecurityException {
		mCipher.init(Cipher.ENCRYPT_MODE, key);
		return mCipher.doFinal(input);
	}
	
	/**
	 * This method is used to encrypt the added byte array and return the encrypted value.
	 *
	 * @param input
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] encryptByteArray(byte[] input, SecretKeySpec key) throws IOException, GeneralSecurityException {
		mCipher.init(Cipher.ENCRYPT_MODE, key);
		return mCipher.doFinal(input);
	}
	
	/**
	 * This method is used to encrypt the added byte array and return the encrypted value.
	 *
	 * @param input
	 * @param key
	 * @param initialVector
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] encryptByteArray(byte[] input, SecretKeySpec key, IvParameterSpec initialVector) throws IOException, GeneralSecurityException {
		mCipher.init(Cipher.ENCRYPT_MODE, key, initialVector);
		return mCipher.doFinal(input);
	}
	
	/**
	 * This method is used to encrypt the added byte array block by block and return
	 * the encrypted value, or null for an empty input.
	 *
	 * @param input
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] encryptMultipleBlockByteArray(byte[] input, SecretKeySpec key) throws IOException, GeneralSecurityException {
		// Output goes into a buffer exactly input.length long, so the cipher must not make the
		// data longer.
		if (input.length > 0) {
			int numberOfInteration = 0;
			byte[] dataBuffer = new byte[input.length];
			mCipher.init(Cipher.ENCRYPT_MODE, key);
			// The loop stops while more than one block is still left, so doFinal gets 1 to 17
			// bytes with 16-byte blocks. For example, 40 input bytes give two update calls for
			// bytes 0 to 31, then doFinal handles the last 8 bytes at offset 32.
			while (input.length > (numberOfInteration + 1) * mCipher.getBlockSize() + 1) {
				mCipher.update(input, numberOfInteration * mCipher.getBlockSize(), mCipher.getBlockSize(), dataBuffer,
						numberOfInteration * mCipher.getBlockSize());
				numberOfInteration++;
			}
			mCipher.doFinal(input, numberOfInteration * mCipher.getBlockSize(),
					input.length - numberOfInteration * mCipher.getBlockSize(), dataBuffer, numberOfInteration * mCipher.getBlockSize());
			return dataBuffer;
		} else {
			return null;
		}
	}

	/**
	 * This method is used to decrypt the encrypted data into the file taking the
	 * public key as an input
	 *
	 * @param input
	 * @param output
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void decryptFile(byte[] input, File output, PublicKey key) throws IOException, GeneralSecurityException {

		mCipher.init(Cipher.DECRYPT_MODE, key);
		writeToFile(output, mCipher.doFinal(input));
	}

	/**
	 * This method is used to decrypt the encrypted byte array taking the
	 * private key as an input and return the decrypted value
	 *
	 * @param input
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] decryptByteArray(byte[] input, PrivateKey key) throws IOException, GeneralSecurityException {
		mCipher.init(Cipher.DECRYPT_MODE, key);
		return mCipher.doFinal(input);
	}
	
	/**
	 * This method is used to decrypt the encrypted byte array taking the
	 * secret key as an input and return the decrypted value
	 *
	 * @param input
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] decryptByteArray(byte[] input, SecretKeySpec key) throws IOException, GeneralSecurityException {
		mCipher.init(Cipher.DECRYPT_MODE, key);
		return mCipher.doFinal(input);
	}
	
	/**
	 * This method is used to decrypt the encrypted byte array taking the
	 * secret key and initial vector as an input and return the decrypted value
	 *
	 * @param input
	 * @param key
	 * @param initialVector
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] decryptByteArray(byte[] input, SecretKeySpec key, IvParameterSpec initialVector) throws IOException, GeneralSecurityException {
		mCipher.init(Cipher.DECRYPT_MODE, key, initialVector);
		return mCipher.doFinal(input);
	}
	
	/**
	 * This method is used to decrypt the encrypted byte array block by block taking
	 * the secret key as an input, or return null for an empty input
	 *
	 * @param input
	 * @param key
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public byte[] decryptMultipleBlockByteArray(byte[] input, SecretKeySpec key) throws IOException, GeneralSecurityException {
		if (input.length > 0) {
			int numberOfInteration = 0;
			mCipher.init(Cipher.DECRYPT_MODE, key);
			// getOutputSize is called only after init, because it throws IllegalStateException on
			// an uninitialised cipher.
			byte[] dataBuffer = new byte[mCipher.getOutputSize(input.length)];
			while (input.length > (numberOfInteration + 1) * mCipher.getBlockSize() + 1) {
				mCipher.update(input, numberOfInteration * mCipher.getBlockSize(),
						mCipher.getBlockSize(), dataBuffer, numberOfInteration * mCipher.getBlockSize());
				numberOfInteration++;
			}
			System.out.println(input.length - numberOfInteration * mCipher.getBlockSize());
			System.out.println(numberOfInteration * mCipher.getBlockSize());

			// Only the first numberOfInteration blocks of dataBuffer are kept, followed by
			// whatever doFinal returns. For example, 48 ciphertext bytes with 16-byte blocks take
			// two update rounds, and the result is 32 bytes plus the doFinal output.
			dataBuffer = appendToArray(dataBuffer, numberOfInteration * mCipher.getBlockSize(), mCipher.doFinal(input,
					numberOfInteration * mCipher.getBlockSize(), input.length - numberOfInteration * mCipher.getBlockSize()));
			return dataBuffer;
		} else {
			return null;
		}
	}

	/**
	 * endIndex must not exceed sourceArray.length. Bytes after endIndex are dropped.
	 */
	private byte[] appendToArray(byte[] sourceArray, int endIndex, byte[] arrayToAppend) {
		byte[] bufferArray = new byte[endIndex + arrayToAppend.length];
		System.arraycopy(sourceArray, 0, bufferArray, 0, endIndex);
		System.arraycopy(arrayToAppend, 0, bufferArray, endIndex, arrayToAppend.length);
		return bufferArray;
	}

	/**
	 * Any existing content of output is replaced.
	 */
	private void writeToFile(File output, byte[] toWrite) throws IllegalBlockSizeException, BadPaddingException, IOException {

		try (FileOutputStream fos = new FileOutputStream(output)) {
			fos.write(toWrite);
			fos.flush();
		}

	}

	/**
	 * The message is UTF-8 encoded before encryption and returned as Base64, which is the form
	 * decryptText expects.
	 */
	public String encryptText(String msg, PrivateKey key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException,
			IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

		mCipher.init(Cipher.ENCRYPT_MODE, key);
		return Converter.toBase64(mCipher.doFinal(msg.getBytes("UTF-8")));
	}

	/**
	 * Pairs with encryptText: text encrypted with the private key is decrypted here with the
	 * public key.
	 */
	public String decryptText(String msg, PublicKey key)
			throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

		this.mCipher.init(Cipher.DECRYPT_MODE, key);
		return new String(this.mCipher.doFinal(Converter.fromBase64(msg)), "UTF-8");
	}
	
	public String decryptText(String msg, SecretKeySpec key)
			throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

		this.mCipher.init(Cipher.DECRYPT_MODE, key);
		return new String(this.mCipher.doFinal(Converter.fromBase64(msg)), "UTF-8");
	}

	/**
	 * This method is used to read the byte data of the content of the added file
	 * name
	 * 
	 * @param fileToRead
	 * @return
	 * @throws IOException
	 */
	public byte[] getFileInBytes(File fileToRead) throws IOException {
		byte[] fbytes = new byte[(int) fileToRead.length()];
		try (FileInputStream fis = new FileInputStream(fileToRead)) {
			fis.read(fbytes);
		}
		return fbytes;
	}

	/**
	 * This method is used to combine two strings of the same size using modules XOR
	 * 
	 * @param firstKey
	 * @param secondKey
	 * @return
	 */
	public String combineKeysUsingXor(String firstKey, String secondKey) {

		// Lengths that differ give an empty string, not an exception. Lengths are compared as char
		// counts, but the XOR runs over the first length() bytes of each default-charset encoding.
		if (firstKey.length() != secondKey.length()) {
			return "";
		}

		byte[] firstKeyBytes = firstKey.getBytes();
		byte[] secondKeyBytes = secondKey.getBytes();
		byte[] combinedKey = new byte[firstKey.length()];

		for (int nCnt = 0; nCnt < firstKey.length(); nCnt++) {
			combinedKey[nCnt] = (byte) (firstKeyBytes[nCnt] ^ secondKeyBytes[nCnt]);
		}

		// The XOR bytes are decoded with the platform default charset.
		return new String(combinedKey);
	}

	/**
	 * This method is used to combine two byte arrays of the same size using modules
	 * XOR and return the result as a string
	 * 
	 * @param firstKey
	 * @param secondKey
	 * @return
	 */
	public String combineKeysUsingXor(byte[] firstKey, byte[] secondKey) {

		// Lengths that differ give an empty string, not an exception.
		if (firstKey.length != secondKey.length) {
			return "";
		}

		byte[] combinedKey = new byte[firstKey.length];

		for (int nCnt = 0; nCnt < firstKey.length; nCnt++) {
			combinedKey[nCnt] = (byte) (firstKey[nCnt] ^ secondKey[nCnt]);
		}

		// ISO-8859-1 maps each byte to one char, so every combined byte is kept.
		return new String(combinedKey, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Lengths that differ return an array of firstKey's length with every byte left zero, not an
	 * error.
	 */
	public byte[] combineByteArrayKeysUsingXor(byte[] firstKey, byte[] secondKey) {

		byte[] combinedKey = new byte[firstKey.length];
		if (firstKey.length == secondKey.length) {

			for (int nCnt = 0; nCnt < firstKey.length; nCnt++) {
				combinedKey[nCnt] = (byte) (firstKey[nCnt] ^ secondKey[nCnt]);
			}

		}

		return combinedKey;
	}

}
