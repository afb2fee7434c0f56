package fr.belmerix.gind.example;

import fr.belmerix.gind.commons.utils.cxf.CXFClientHelper;
import fr.belmerix.gind.commons.utils.cxf.CXFServer;
import fr.belmerix.gind.commons.utils.cxf.Pinger;
import fr.belmerix.gind.commons.utils.cxf.Server;
import fr.belmerix.gind.commons.utils.cxf.servlet.CXFPingServlet;
import fr.belmerix.gind.commons.utils.cxf.servlet.CXFWelcomeServlet;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's example: a node that publishes a greeter, with the ping service at /PING and the
 * admin page at /admin/_ADMIN. Start it with the port as its argument.
 */
public class ExampleNode extends SPIWebServicePrimitives {

	@Override
	public void onInit(Map<String, Object> context) {
	}

	/**
	 * Mounts the ping and admin servlets on the node's Jetty engine and hands its services to the
	 * admin page; call it once the node is started.
	 */
	public void mountServlets() throws Exception {
		// "PING" has no trailing slash while "admin/" has one, so the admin servlet answers the
		// paths below it, such as admin/_ADMIN.
		URL pingURL = new URL(createAddress(prettyHost, port, "PING"));
		jettyServer.addServant(pingURL, new CXFPingServlet(getJettyHttpDestination(), true, pingURL, jettyServer));
		URL adminURL = new URL(createAddress(prettyHost, port, "admin/"));
		CXFWelcomeServlet welcome = new CXFWelcomeServlet(getJettyHttpDestination(), false, adminURL, jettyServer);
		// Only endpoints present now are listed; endpoints started later do not appear on the
		// admin page.
		for (Map.Entry<Object, Server> entry : endpoints.entrySet()) {
			// Every Server in endpoints is assumed to be a CXFServer; any other type throws
			// ClassCastException.
			welcome.addService(getAddress(entry.getKey().getClass()) + "?wsdl", ((CXFServer) entry.getValue()).getEndpoint().getEndpointInfo());
		}
		jettyServer.addServant(adminURL, welcome);
	}

	/**
	 * Starts the node on localhost at that port with the implementations registered so far, mounts
	 * the servlets and adds the node to the LocalRegistry.
	 */
	public void serve(int port) throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("host", "localhost");
		context.put("port", port);
		// start must come first, because mountServlets reads the host, port and Jetty engine that
		// it sets.
		start(context);
		mountServlets();
		LocalRegistry.getInstance().addWebService(this);
	}

	public static void main(String[] args) throws Exception {
		ExampleNode node = new ExampleNode();
		node.registerWSImplementation("Greeter", new GreeterImpl());
		// Without an argument the node listens on 8080.
		node.serve(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Greeter greeter = CXFClientHelper.getClient(node.getAddress(GreeterImpl.class), Greeter.class);
		System.out.println("Greeter answers: " + greeter.sayHello("World"));
		System.out.println("Ping answers: " + Pinger.ping(createAddress(node.getPrettyHost(), node.getPort(), "PING")));
		System.out.println("Admin page: " + createAddress(node.getPrettyHost(), node.getPort(), "admin/_ADMIN"));
		// Joining the current thread never returns, so the JVM keeps serving until it is killed.
		Thread.currentThread().join();
	}
}
