/*
 * Kinds of message that the views send to their browser page.
 */
package com.zalrito.common.util.client.events.message;

public enum MessageType {
	VIEW, STATE, RESULTS, CONFIGURED
}
