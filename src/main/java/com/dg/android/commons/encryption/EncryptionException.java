package com.dg.android.commons.encryption;

/**
 * Failure to encrypt or decrypt a backup. Made from a message key when the password is missing,
 * or from the cause of a cipher or IO failure.
 */
public class EncryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
