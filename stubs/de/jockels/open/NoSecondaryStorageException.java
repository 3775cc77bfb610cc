// Stand-in for the "de.jockels.open" Environment2 library (not served by any registry here).
package de.jockels.open;

/**
 * Thrown when the device has no secondary external storage.
 */
public class NoSecondaryStorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSecondaryStorageException() {
		super("No secondary external storage");
	}
}
