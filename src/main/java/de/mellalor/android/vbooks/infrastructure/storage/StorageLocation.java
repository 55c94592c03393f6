package de.mellalor.android.vbooks.infrastructure.storage;

/**
 * A storage root the books can be saved under, with its size and free space in bytes. Equal
 * values make equal locations, so a changed free space counts as a change.
 */
public final class StorageLocation {

	private final String name;
	private final String path;
	private final long totalBytes;
	private final long availableBytes;

	public StorageLocation(String name, String path, long totalBytes, long availableBytes) {
		this.name = name;
		this.path = path;
		this.totalBytes = totalBytes;
		this.availableBytes = availableBytes;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof StorageLocation)) {
			return false;
		}
		StorageLocation other = (StorageLocation) o;
		return name.equals(other.name) && path.equals(other.path) && totalBytes == other.totalBytes
				&& availableBytes == other.availableBytes;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + name.hashCode();
		result = 31 * result + path.hashCode();
		result = 31 * result + (int) (totalBytes ^ (totalBytes >>> 32));
		result = 31 * result + (int) (availableBytes ^ (availableBytes >>> 32));
		return result;
	}
}
