// Stand-in for the overlay library.
package org.eltarix.dks.dks_marshal;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eltarix.dks.dks_comm.DKSOverlayAddress;
import org.eltarix.dks.dks_comm.DKSRef;

/** Hands each arriving message to the handler method installed for its class. */
public class DKSMarshal {

	private static Logger log = Logger.getLogger(DKSMarshal.class);

	private final ConcurrentHashMap<Class<?>, Object[]> handlers = new ConcurrentHashMap<Class<?>, Object[]>();

	/**
	 * Install the public method methodName(DKSRef, message class) of handler, classes named below org.eltarix.dks,
	 * for the messages of that class to the node at address.
	 */
	public void addMsgHandlerPrefixed(DKSOverlayAddress address, String msgClassName, String handlerClassName,
			String methodName, Object handler) {
		try {
			Class<?> msgClass = Class.forName("org.eltarix.dks." + msgClassName);
			Method method = Class.forName("org.eltarix.dks." + handlerClassName).getMethod(methodName, DKSRef.class,
					msgClass);
			handlers.put(msgClass, new Object[] { method, handler });
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No handler " + methodName + " for " + msgClassName, e);
		}
	}

	/** Hand a message from source to its handler; a message of a class never registered is dropped. */
	public void deliver(DKSRef source, DKSMessage msg) {
		Object[] handler = handlers.get(msg.getClass());
		if (!DKSMessage.isRegistered(msg.getClass()) || handler == null) {
			log.warn("Dropped message of unregistered type " + msg.getClass().getName() + " from " + source);
			return;
		}
		try {
			((Method) handler[0]).invoke(handler[1], source, msg);
		} catch (ReflectiveOperationException e) {
			log.error("Handler failed on " + msg.getClass().getName(), e);
		}
	}
}
