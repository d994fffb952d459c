// Stand-in for the overlay library.
package org.eltarix.dks.dks_marshal;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/** The base of every message sent between nodes, and the registry of message types. */
public abstract class DKSMessage implements Serializable {

	private static final ConcurrentHashMap<String, String> types = new ConcurrentHashMap<String, String>();

	/**
	 * Register a message type.
	 * 
	 * @param name the type name.
	 * @param className the class name below org.eltarix.dks, as "planetlab.messages.PingMsg".
	 */
	public static void addMessageTypePrefixed(String name, String className) {
		types.put("org.eltarix.dks." + className, name);
	}

	/**
	 * @param type a message class.
	 * @return whether that class was registered.
	 */
	public static boolean isRegistered(Class<?> type) {
		return types.containsKey(type.getName());
	}
}
