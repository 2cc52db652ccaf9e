/*
 * In-memory key-value store addressed by a MemoryKeyEnum, with an optional string scope. Unlike
 * the disk store, clear takes no keys to keep, and there are no bulk reads or removals per key.
 */
package com.talnonex.domain.interfaces;

import com.talnonex.domain.enums.MemoryKeyEnum;

import java.util.Optional;

public interface MemoryStorageInterface extends AutoCloseable {
	<T> void put(MemoryKeyEnum key, T value);
	<T> Optional<T> get(MemoryKeyEnum key, Class<T> type);
	void remove(MemoryKeyEnum key);
	<T> void put(MemoryKeyEnum key, String scope, T value);
	<T> Optional<T> get(MemoryKeyEnum key, String scope, Class<T> type);
	void remove(MemoryKeyEnum key, String scope);
	void clear();
	@Override
	void close();
}
