// Stand-in for the "de.jockels.open" Environment2 library (not served by any registry here).
package de.jockels.open;

import java.io.File;

/**
 * Secondary external storage (an SD card beside the primary storage), as the device announces it
 * in the SECONDARY_STORAGE environment variable.
 */
public class Environment2 {

	public static class Device {
		private final File file;

		Device(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}

	public static boolean isSecondaryExternalStorageAvailable() {
		return findSecondary() != null;
	}

	public static Device getSecondaryExternalStorage() throws NoSecondaryStorageException {
		File dir = findSecondary();
		if (dir == null) {
			throw new NoSecondaryStorageException();
		}
		return new Device(dir);
	}

	private static File findSecondary() {
		String paths = System.getenv("SECONDARY_STORAGE");
		if (paths == null) {
			return null;
		}
		for (String path : paths.split(File.pathSeparator)) {
			File dir = new File(path);
			if (!path.isEmpty() && dir.isDirectory() && dir.canWrite()) {
				return dir;
			}
		}
		return null;
	}
}
