/*
 * Thin wrappers over the com.zalrito logger; errors are logged at SEVERE, with the plugin name as
 * the message.
 */
package com.zalrito.motionstudio.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingUtil {

	public static final Logger LOGGER = Logger.getLogger("com.zalrito");

	public static void logInfo(String message) {
		LOGGER.info(message);
	}

	public static void logError(String plugin, Throwable e) {
		LOGGER.log(Level.SEVERE, plugin, e);
	}
}
