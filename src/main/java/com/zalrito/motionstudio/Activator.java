/*
 * Starts an embedded Jetty server on a free port, serving files from META-INF/resources on the
 * class path, and keeps a process-wide hardware state string. getJettyPort reports the port the
 * first connector actually bound, so it is valid only after start. The hardware state stays null
 * until it is set.
 */
package com.zalrito.motionstudio;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the local server of the views' pages, and keeps the kind of hardware configured.
 */
public class Activator implements BundleActivator {

	private static Server server;
	private static String hardwareState;

	@Override
	public void start(BundleContext context) throws Exception {
		server = new Server(0);
		ResourceHandler handler = new ResourceHandler();
		handler.setBaseResource(ResourceFactory.of(server).newClassLoaderResource("META-INF/resources"));
		server.setHandler(handler);
		server.start();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		server.stop();
	}

	public static int getJettyPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static String getHardwareState() {
		return hardwareState;
	}

	public static void setHardwareState(String hardwareState) {
		Activator.hardwareState = hardwareState;
	}
}
