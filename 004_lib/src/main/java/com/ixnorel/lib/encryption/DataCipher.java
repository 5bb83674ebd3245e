package com.ixnorel.lib.encryption;

import com.pelderen.lib.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataCipher {

	private Cipher cipher;

	/**
	 * Create a data cipher
	 * @throws NoSuchAlgorithmException Issue with standard algorithm
	 * @throws NoSuchPaddingException Issue with padding
	 */
	public DataCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		this.cipher = Cipher.getInstance("RSA");
	}

	/**
	 * Create a data cipher
	 * @param algo Algorithm to use
	 * @throws NoSuchAlgorithmException Issue with standard algorithm
	 * @throws NoSuchPaddingException Issue with padding
	 */
	public DataCipher(String algo) throws NoSuchAlgorithmException, NoSuchPaddingException {
		this.cipher = Cipher.getInstance(algo);
	}
	
	/**
	 * Get the underlying cipher
	 * @return Cipher instance
	 */
	public Cipher getCipher(){
		return cipher;
	}

	/**
	 * Retrieve a private key with 'RSA' algorithm from a file
	 * @param filename File name 
	 * @return The private key
	 * @throws Exception Unable to read the file or the Algorithm
	 */
	public PrivateKey getPrivate(String filename) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());

		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(spec);
	}

	/**
	 * Retrieve a private key with 'RSA' algorithm from encoded key bytes
	 * @param keyBytes PKCS#8 encoded key bytes
	 * @return The private key
	 * @throws Exception Unable to use the key bytes or the Algorithm
	 */
	public PrivateKey getPrivateKeyFromString(byte[] keyBytes) throws Exception {

		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(spec);
	}

	
	/**
	 * Retrieve a private key from a file using a specific algorithm
	 * @param filename File name
	 * @param algorithm Algorithm type
	 * @return Private key
	 * @throws Exception The file doesn't exists or the algorithm couldn't be used
	 */
	public PrivateKey getPrivate(String filename, String algorithm) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance(algorithm);
		return kf.generatePrivate(spec);
	}

	/**
	 * Retrieve the private key bundled in the resources
	 * Retrieve the key with the helper of getResourceAsStream(PATH)
	 * @param algorithm Algorithm type
	 * @return Private key or null if the resource is missing
	 * @throws Exception Algorithm cannot be found or we cannot retrieve the correct resource
	 */
	public PrivateKey getPrivateKey(String algorithm) throws Exception {
		InputStream privateKeyIs = DataCipher.class.getResourceAsStream("/com/ixnorel/bm5/resources/keys/privateKey.key");

		if (privateKeyIs != null) {
			byte[] keyBytes = Converter.getByteArrayFromStream(privateKeyIs);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance(algorithm);

			return kf.generatePrivate(spec);
		}
		return null;
	}

	/**
	 * Retrieve the public key from a file name
	 * 
	 * @param filename
	 *            File name
	 * @return Public key
	 * @throws Exception The file doesn't exists or the algorithm couldn't be used
	 */
	public PublicKey getPublic(String filename) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");

		return kf.generatePublic(spec);
	}

	/**
	 * Retrieve the public key from a file name
	 * @param filename File name
	 * @param algorithm Algorithm type
	 * @return Public key
	 * @throws Exception The file doesn't exists or the algorithm couldn't be used
	 */
	public PublicKey getPublic(String filename, String algorithm) throws Exception {
		byte[] keyBytes = Files.readAllBytes(new File(filename).toPath());
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance(algorithm);
		return kf.generatePublic(spec);
	}

	/**
	 * Retrieve the public key bundled in the resources
	 * Retrieve the key with the helper of getResourceAsStream(PATH)
	 * @param algorithm Algorithm type
	 * @return Public key from resources folder or null if the resource is missing
	 * @throws Exception The algorithm couldn't be used
	 */
	public PublicKey getPublicKey(String algorithm) throws Exception {
		InputStream publicKeyIs = DataCipher.class
				.getResourceAsStream("/com/ixnorel/bm5/common/resources/keys/publicKey.key");

		if (publicKeyIs != null) {
			byte[] keyBytes = Converter.getByteArrayFromStream(publicKeyIs);

			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance(algorithm);

			return kf.generatePublic(spec);
		}
		return null;
	}

	/**
	 * Encrypt data to a file using a private key
	 * @param dataToCrypt Byte array of data to encrypt
	 * @param destFile File requires for the output
	 * @param key Private key to use for the encryption
	 * @throws IOException Cannot access to the requested file
	 * @throws GeneralSecurityException Security issue during the encryption
	 */
	public void encryptFile(byte[] dataToCrypt, File destFile, PrivateKey key) throws IOException, GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key);
		writeToFile(destFile, cipher.doFinal(dataToCrypt));
	}

	/**
	 * Encrypt a byte array with a public key
	 * @param dataToCrypt  Byte array of data to encrypt
	 * @param key The public key to use
	 * @return Byte An array with the encrypted data
	 * @throws IOException I/O error
	 * @throws GeneralSecurityException Security issue during the encryption
	 */
	public byte[] encryptByteArray(byte[] dataToCrypt, PublicKey key) throws IOException, GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(dataToCrypt);
	}

	/**
	 * Encrypt data into a byte array
	 * 
	 * @param source
	 *            Byte array of data to encrypt
	 * @param key
	 *            The secret key
	 * @return Byte An array with the encrypted data
	 * @throws IOException
	 *             I/O error
	 * @throws GeneralSecurityException
	 *             Security issue during the encryption
	 */
	public byte[] encryptByteArray(byte[] source, SecretKeySpec key) throws IOException, GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(source);
	}

	/**
	 * Encrypt data into a byte array
	 * 
	 * @param source
	 *            Byte array of data to encrypt
	 * @param key
	 *            The secret key
	 * @param initialVector
	 *            Initial vector
	 * @return Byte An array with the encrypted data
	 * @throws IOException
	 *             I/O error
	 * @throws GeneralSecurityException
	 *             Security issue during the encryption
	 */
	public byte[] encryptByteArray(byte[] source, SecretKeySpec key, IvParameterSpec initialVector)
			throws IOException, GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key, initialVector);
		return cipher.doFinal(source);
	}

	/**
	 * Encrypt data into a byte array, block by block
	 * 
	 * @param source
	 *            Byte array of data to encrypt
	 * @param key
	 *            The secret key
	 * @return Byte An array with the encrypted data, or null if the source is empty
	 * @throws IOException
	 *             I/O error
	 * @throws GeneralSecurityException
	 *             Security issue during the encryption
	 */
	public byte[] encryptMultipleBlockByteArray(byte[] source, SecretKeySpec key)
			throws IOException, GeneralSecurityException {

		if (source.length > 0) {

			int numberOfInteration = 0;
			byte[] dataBuffer = new byte[source.length];
			
			cipher.init(Cipher.ENCRYPT_MODE, key);

			while (source.length > ((numberOfInteration + 1) * cipher.getBlockSize() + 1)) {

				cipher.update(source, (numberOfInteration * cipher.getBlockSize()), cipher.getBlockSize(), dataBuffer,
						(numberOfInteration * cipher.getBlockSize()));
				numberOfInteration++;
			} 
			
			// Encrypt the remaining bytes length <= + 1 block size
			cipher.doFinal(source, (numberOfInteration * cipher.getBlockSize()),
					source.length - (numberOfInteration * cipher.getBlockSize()), dataBuffer,
					(numberOfInteration * cipher.getBlockSize()));
			return dataBuffer;
		}
		return null;
	}

	/**
	 * Decrypt data to a destination file
	 * @param source The data to decrypt
	 * @param destFile The destination file to store the decrypted data
	 * @param key The public key 
	 * @throws IOException Cannot access to the requested file
	 * @throws GeneralSecurityException Security issue during the decryption
	 */
	public void decryptFile(byte[] source, File destFile, PublicKey key) throws IOException, GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, key);
		writeToFile(destFile, cipher.doFinal(source));
	}

	/**
	 * Decrypt a byte array
	 * @param source Data to decrypt
	 * @param key Private key
	 * @return Decrypted data
	 * @throws IOException I/O error
	 * @throws GeneralSecurityException Security issue during the decryption
	 */
	public byte[] decryptByteArray(byte[] source, PrivateKey key) throws IOException, GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(source);
	}

	/**
	 * Decrypt a byte array
	 * @param source Data to decrypt
	 * @param key Secret key
	 * @return Decrypted data
	 * @throws IOException I/O error
	 * @throws GeneralSecurityException Security issue during the decryption
	 */
	public byte[] decryptByteArray(byte[] source, SecretKeySpec key) throws IOException, GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(source);
	}

	/**
	 * Decrypt data into a byte array
	 * @param source Byte array of data to decrypt
	 * @param key The secret key
	 * @param initialVector Initial vector to use
	 * @return Byte An array with the decrypted data
	 * @throws IOException I/O error
	 * @throws GeneralSecurityException Security issue during the decryption
	 */
	public byte[] decryptByteArray(byte[] source, SecretKeySpec key, IvParameterSpec initialVector)
			throws IOException, GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, key, initialVector);
		return cipher.doFinal(source);
	}

	/**
	 * Decrypt data from a byte array, block by block
	 * 
	 * @param source
	 *            Byte array of data to decrypt
	 * @param key
	 *            The secret key
	 * @return Byte An array with the decrypted data, or null if the source is empty
	 * @throws IOException
	 *             I/O error
	 * @throws GeneralSecurityException
	 *             Security issue during the decryption
	 */
	public byte[] decryptMultipleBlockByteArray(byte[] source, SecretKeySpec key)
			throws IOException, GeneralSecurityException {

		if (source.length > 0) {

			int numberOfInteration = 0;

			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] dataBuffer = new byte[cipher.getOutputSize(source.length)];

			while (source.length > ((numberOfInteration + 1) * cipher.getBlockSize() + 1)) {

				byte[] buffer = cipher.update(source, (numberOfInteration * cipher.getBlockSize()),
						cipher.getBlockSize());
				
				System.out.println(buffer);
				cipher.update(source, (numberOfInteration * cipher.getBlockSize()), cipher.getBlockSize(), dataBuffer,
						(numberOfInteration * cipher.getBlockSize()));
				numberOfInteration++;
				
			}
			
			System.out.println((source.length - (numberOfInteration * cipher.getBlockSize())));
			System.out.println((numberOfInteration * cipher.getBlockSize()));
			// Decrypt the remaining bytes length <= + 1 block size
			dataBuffer = appendToArray(dataBuffer, (numberOfInteration * cipher.getBlockSize()),
					cipher.doFinal(source, (numberOfInteration * cipher.getBlockSize()),
							source.length - (numberOfInteration * cipher.getBlockSize())));

			return dataBuffer;
		}
		return null;
	}

	/**
	 * Append one byte array to another from a specific offset
	 * @param sourrceArray Source byte array where to insert a byte arrat
	 * @param offset Offset from which the data should be inserted
	 * @param arrayToAppend Byte array to insert into the source byte array
	 * @return Byte Composition of the source byte array with the new byte array
	 */
	private byte[] appendToArray(byte[] sourrceArray, int offset, byte[] arrayToAppend) {
		byte[] bufferArray = new byte[offset + arrayToAppend.length];

		System.arraycopy(sourrceArray, 0, bufferArray, 0, offset);
		System.arraycopy(arrayToAppend, 0, bufferArray, offset, arrayToAppend.length);
		return bufferArray;
	}

	/**
	 * Write the data to a specific file
	 * @param destFile File to use as output destination
	 * @param toWrite Bytes to write
	 * @throws IllegalBlockSizeException The length of the data provided to a block cipher must be a multiple of the size of most recently operated upon by this cipher's update(byte[],int,int,byte[],int) method
	 * @throws BadPaddingException The input data but the data is not padded properly	
	 * @throws IOException Cannot access to the requested file
	 */
	private void writeToFile(File destFile, byte[] toWrite)
			throws IllegalBlockSizeException, BadPaddingException, IOException {
		FileOutputStream fos = new FileOutputStream(destFile);
		fos.write(toWrite);
		fos.flush();
		fos.close();
	}

	/**
	 * Encrypt a message using a private key
	 * 
	 * @param msg
	 *            Message to encrypt
	 * @param key
	 *            Private key
	 * @return The encrypted message encoded in Base 64
	 * @throws NoSuchAlgorithmException Algorithm type not found on the device
	 * @throws NoSuchPaddingException Issue with the padding encryption mode for some data
	 * @throws UnsupportedEncodingException Issue with the encoding of the data
	 * @throws IllegalBlockSizeException The length of the data provided to a block cipher must be a multiple of the size of the required input block of the cipher
	 * @throws BadPaddingException The input data but the data is not padded properly.
	 * @throws InvalidKeyException Invalid key or invalid algorithm parameters.
	 */
	public String encryptText(String msg, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Converter.toBase64(cipher.doFinal(msg.getBytes("UTF-8")));
	}

	/**
	 * Decrypt data
	 * 
	 * @param msg
	 *            Message to decrypt
	 * @param key
	 *            Public key
	 * @return Data decrypted
	 * @throws InvalidKeyException Invalid key or invalid algorithm parameters.
	 * @throws UnsupportedEncodingException Issue with the encoding of the data
	 * @throws IllegalBlockSizeException The length of the data provided to a block cipher must be a multiple of the size of the required input block of the cipher
	 * @throws BadPaddingException The input data but the data is not padded properly.
	 */
	public String decryptText(String msg, PublicKey key)
		throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Converter.fromBase64(msg)), "UTF-8");
	}

	/**
	 * Decrypt data
	 * 
	 * @param msg
	 *            Message to decrypt
	 * @param key
	 *            Secret key
	 * @return Data decrypted
	 * @throws InvalidKeyException Invalid key or invalid algorithm parameters.
	 * @throws UnsupportedEncodingException Issue with the encoding of the data
	 * @throws IllegalBlockSizeException The length of the data provided to a block cipher must be a multiple of the size of the required input block of the cipher
	 * @throws BadPaddingException The input data but the data is not padded properly.
	 */
	public String decryptText(String msg, SecretKeySpec key)
		throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Converter.fromBase64(msg)), "UTF-8");
	}

	/**
	 * Read a file and return the data in bytes
	 * @param fileToRead File to open and read
	 * @return Byte Data from the file
	 * @throws IOException Cannot access to the requested file
	 */
	public byte[] getFileInBytes(File fileToRead) throws IOException {

		FileInputStream fis = new FileInputStream(fileToRead);
		byte[] fbytes = new byte[(int) fileToRead.length()];
		fis.read(fbytes);
		fis.close();
		return fbytes;
	}

	/**
	 * Combine two keys using a XOR algorithm
	 * 
	 * @param key
	 *            Key to combine
	 * @param tempKey
	 *            Temp key to combine
	 * @return The combined keys
	 */
	public String combineKeysUsingXor(String key, String tempKey) {
		// Make sure that the keys are equal in length size
		if (key.length() != tempKey.length())
			return "";

		// Convert the key and the temp key to bytes
		byte[] pbyKey = new byte[key.length()];
		byte[] pbyTKey = new byte[tempKey.length()];
		int nCnt;
		byte[] pbyNewKey = new byte[key.length()];

		for (nCnt = 0; nCnt < key.length(); nCnt++) {
			pbyKey[nCnt] = (byte) key.charAt(nCnt);
			pbyTKey[nCnt] = (byte) tempKey.charAt(nCnt);
		}

		// Combine the two keys
		for (nCnt = 0; nCnt < key.length(); nCnt++)
			pbyNewKey[nCnt] = (byte) (pbyKey[nCnt] ^ pbyTKey[nCnt]);

		return new String(pbyNewKey);
	}

	/**
	 * Combine two keys using a XOR algorithm
	 * 
	 * @param key
	 *            Key to combine
	 * @param tempKey
	 *            Temp key to combine
	 * @return The combined keys
	 */
	public String combineKeysUsingXor(byte[] key, byte[] tempKey) {
		// Make sure that the keys are equal in length size
		if (key.length != tempKey.length)
			return "";

		int nCnt;
		byte[] pbyNewKey = new byte[key.length];

		// Combine the two keys
		for (nCnt = 0; nCnt < key.length; nCnt++)
			pbyNewKey[nCnt] = (byte) (key[nCnt] ^ tempKey[nCnt]);

		return new String(pbyNewKey);
	}

	/**
	 * Combine two keys using a XOR algorithm
	 * 
	 * @param key
	 *            Key to combine
	 * @param tempKey
	 *            Temp key to combine
	 * @return The combined keys, or a zero-filled array if the lengths differ
	 */
	public byte[] combineByteArrayKeysUsingXor(byte[] key, byte[] tempKey) {
		// Define the combined key with the key size
		int nCnt;
		byte[] pbyNewKey = new byte[key.length];

		// Make sure that the keys are equal in length size
		if (key.length != tempKey.length)
			return pbyNewKey;

		// Combine the two keys
		for (nCnt = 0; nCnt < key.length; nCnt++)
			pbyNewKey[nCnt] = (byte) (key[nCnt] ^ tempKey[nCnt]);

		return pbyNewKey;

	}
}
