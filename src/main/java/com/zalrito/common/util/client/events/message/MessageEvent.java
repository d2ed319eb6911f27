/*
 * Final pair of a message kind and its text, sent through the dispatcher.
 */
package com.zalrito.common.util.client.events.message;

public class MessageEvent {

	public final MessageType type;
	public final String text;

	public MessageEvent(MessageType type, String text) {
		this.type = type;
		this.text = text;
	}
}
