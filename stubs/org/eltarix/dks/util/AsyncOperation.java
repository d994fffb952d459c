// Stand-in for the overlay library.
package org.eltarix.dks.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** An operation waiting for its result, found again by its key when the result arrives. */
public class AsyncOperation {

	private static final ConcurrentHashMap<Long, AsyncOperation> pending = new ConcurrentHashMap<Long, AsyncOperation>();

	private static final AtomicLong lastKey = new AtomicLong();

	private final long key = lastKey.incrementAndGet();

	private final CompletableFuture<Object> result = new CompletableFuture<Object>();

	/**
	 * @param type the kind of operation.
	 * @return a new pending operation with a unique key.
	 */
	public static AsyncOperation start(OperationType type) {
		AsyncOperation operation = new AsyncOperation();
		pending.put(operation.key, operation);
		return operation;
	}

	/**
	 * Hand in the result of a pending operation; a forgotten key does nothing.
	 * 
	 * @param key the operation's key.
	 * @param result its result.
	 */
	public static void complete(long key, Object result) {
		AsyncOperation operation = pending.remove(key);
		if (operation != null)
			operation.result.complete(result);
	}

	/** @return the unique key of this operation. */
	public long getKey() {
		return key;
	}

	/**
	 * @param ms how long to wait in milliseconds.
	 * @return the result handed to complete().
	 * @throws Exception when ms pass first.
	 */
	public Object waitOn(long ms) throws Exception {
		return result.get(ms, TimeUnit.MILLISECONDS);
	}

	/** Forget this operation: a later result is dropped. */
	public void cancel() {
		pending.remove(key);
	}
}
