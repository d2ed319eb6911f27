/*
 * One shared dispatcher that hands each message to every listener on the calling thread, in the
 * order the listeners were added. The copy-on-write list lets listeners be added during a
 * dispatch. A listener that throws stops delivery to the listeners after it.
 */
package com.zalrito.motionstudio.events.message;

import com.zalrito.common.util.client.events.message.MessageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MessageDispatcherRcpImpl {

	private static final MessageDispatcherRcpImpl instance = new MessageDispatcherRcpImpl();
	private final List<Consumer<MessageEvent>> listeners = new CopyOnWriteArrayList<Consumer<MessageEvent>>();

	public static MessageDispatcherRcpImpl cast() {
		return instance;
	}

	public void addListener(Consumer<MessageEvent> listener) {
		listeners.add(listener);
	}

	public void dispatchMessageEvent(MessageEvent event) {
		for (Consumer<MessageEvent> listener : listeners)
			listener.accept(event);
	}
}
