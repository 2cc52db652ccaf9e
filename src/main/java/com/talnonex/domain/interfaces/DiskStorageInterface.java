package com.talnonex.domain.interfaces;

import com.talnonex.domain.enums.StorageKeyEnum;

import java.util.List;
import java.util.Optional;

/**
 * Key-value storage addressed by a StorageKeyEnum, optionally narrowed by a string scope, with bulk
 * getAll and removeAll per key, and a clear that keeps only the given keys.
 */
public interface DiskStorageInterface extends AutoCloseable {
	<T> void put(StorageKeyEnum key, T value);
	<T> Optional<T> get(StorageKeyEnum key, Class<T> type);
	void remove(StorageKeyEnum key);
	<T> void put(StorageKeyEnum key, String scope, T value);
	<T> Optional<T> get(StorageKeyEnum key, String scope, Class<T> type);
	<T> List<T> getAll(StorageKeyEnum key, Class<T> type);
	void remove(StorageKeyEnum key, String scope);
	void removeAll(StorageKeyEnum key);
	void clear(StorageKeyEnum... kept);
	/**
	 * Redeclared without throws Exception, so try-with-resources callers need not catch a checked
	 * exception.
	 */
	@Override
	void close();
}
