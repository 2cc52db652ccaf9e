package com.talnonex.domain.interfaces;

import com.talnonex.domain.enums.StorageKeyEnum;

import java.util.List;
import java.util.Optional;

/**
 * Key-value storage addressed by a StorageKeyEnum, optionally narrowed by a string type, with bulk
 * getAll, removeAll and clear per key.
 */
public interface DiskStorageInterface extends AutoCloseable {
	<T> void put(StorageKeyEnum key, T value);
	<T> Optional<T> get(StorageKeyEnum key, Class<T> type);
	void remove(StorageKeyEnum key);
	<T> void put(StorageKeyEnum key, String type, T value);
	<T> Optional<T> get(StorageKeyEnum key, String type, Class<T> clazz);
	<T> List<T> getAll(StorageKeyEnum key, Class<T> clazz);
	void remove(StorageKeyEnum key, String type);
	void removeAll(StorageKeyEnum key);
	void clear(StorageKeyEnum... keys);
	/**
	 * Redeclared without throws Exception, so try-with-resources callers need not catch a checked
	 * exception.
	 */
	@Override
	void close();
}
