/*
 * Encrypts and decrypts whole files with a password using AES. getCipher derives a 128-bit key
 * from the password with PBKDF2-HMAC-SHA1 over the constant SALT and ITERATION_COUNT, then sets up
 * AES/CBC/PKCS5Padding with the constant IV. One password therefore always yields the same cipher
 * setup, so decrypt can read back what encrypt wrote with that password. encrypt streams plain
 * bytes through a CipherOutputStream, and decrypt streams encrypted bytes through a
 * CipherInputStream into a file under a TEMP folder. Both copy loops go through the one static
 * buffer block.
 */
package com.dg.android.commons.encryption;

import android.util.Log;

import com.dg.android.common.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    private static final String TAG = "Encryption";

    // 8-byte salt for the key derivation
    static final byte[] SALT = new byte[] { 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00 };
    // Init vector must be 16 bytes for AES
    static final byte[] IV = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
            0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F };
    static final int ITERATION_COUNT = 1024;
    static final int KEY_LENGTH = 128;

    static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * Eight bytes is only the copy chunk size; the cipher streams buffer internally, so reads need
     * not line up with the 16-byte AES block.
     */
    static byte [] block = new byte[8];


    public static void encrypt(String password, FileInputStream inStream, FileOutputStream outStream) throws EncryptionException {
        try {
            // inStream is never closed here; outStream is closed through the cipher stream below.
            BufferedInputStream in = new BufferedInputStream(inStream);
            BufferedOutputStream out = new BufferedOutputStream(outStream);
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, password);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher);

            int read;
            while ((read = in.read(block)) != -1) {
                cipherOutputStream.write(block, 0, read);
            }

            // Writes the final padded block and flushes the buffered output
            cipherOutputStream.close();
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    public static File decrypt(String password, File inFile) throws EncryptionException {
        FileInputStream inStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inStream = new FileInputStream(inFile);
            BufferedInputStream in = new BufferedInputStream(inStream);

            String parentDir = inFile.getParent();
            // For example, /x/backup.zip.enc decrypts to /x/TEMP/backup.zip, while an input
            // already under a /TEMP/ folder decrypts beside itself; every .enc in the name is
            // removed.
            if (!inFile.getAbsolutePath().contains("/TEMP/")) {
                parentDir += "/TEMP/";
            }
            final File outFile = new File(parentDir, inFile.getName().replace(".enc", ""));
            // mkdirs creates the TEMP folder along with a directory at the output path itself, and
            // delete then removes that empty leaf, or any stale file there, leaving the parents in
            // place.
            outFile.mkdirs();
            outFile.delete();

            fileOutputStream = new FileOutputStream(outFile);
            BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, password);
            CipherInputStream cipherInputStream = new CipherInputStream(in, cipher);

            int read;
            while ((read = cipherInputStream.read(block)) != -1) {
                out.write(block, 0, read);
            }

            // Closing flushes the buffered plaintext into the file before it is returned, and the
            // finally block then closes both file streams again quietly.
            out.close();
            return outFile;
        } catch (Exception e) {
            throw new EncryptionException(e);
        } finally {
            FileUtils.closeQuietly(inStream);
            FileUtils.closeQuietly(fileOutputStream);
        }
    }

    public static Cipher getCipher(int mode, String password) {
        try {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);

            // A null password fails here and, like any other setup failure, becomes
            // IllegalStateException, which encrypt and decrypt rewrap as EncryptionException.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATION_COUNT, KEY_LENGTH);

            SecretKey tmp = factory.generateSecret(spec);
            final SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, secret, new IvParameterSpec(IV));

            return cipher;
        } catch (Exception e) {
            Log.e(TAG, "Cipher instance");
            throw new IllegalStateException(e);
        }
    }
}
