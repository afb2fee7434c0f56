/*
 * Starts one ExampleNode for the whole class, with Greeter and Tools on a free port, and checks it
 * from outside through a CXF client, HttpURLConnection calls and a raw HTTP/1.1 socket. Every test
 * shares the static node, base and port set in serve, so a test that adds or stops endpoints uses
 * its own node or removes what it added. The form tests chain helpers: form walks from the admin
 * page to an operation's page, and filled turns that page into the JSON posted to
 * admin/_json2soap.
 */
package fr.belmerix.gind.commons.utils.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.belmerix.gind.commons.utils.cxf.CXFClientHelper;
import fr.belmerix.gind.commons.utils.cxf.Pinger;
import fr.belmerix.gind.commons.utils.cxf.Server;
import fr.belmerix.gind.commons.utils.cxf.ServiceTest;
import fr.belmerix.gind.commons.utils.cxf.Tools;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.example.ExampleNode;
import fr.belmerix.gind.example.Greeter;
import fr.belmerix.gind.example.GreeterImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A node as the example runs it: its services, ping, admin page, operation form and the form's
 * JSON-to-SOAP call.
 */
public class NodeTest {

	private static ExampleNode node;

	private static String base;

	private static int port;

	@BeforeClass
	public static void serve() throws Exception {
		node = new ExampleNode();
		node.registerWSImplementation("Greeter", new GreeterImpl());
		node.registerWSImplementation("Tools", new Tools.Impl());
		port = ServiceTest.freePort();
		node.serve(port);
		// base ends with a slash, so an endpoint's address is base plus its registered name, e.g.
		// base + "Greeter".
		base = "http://localhost:" + port + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		node.stop();
	}

	/**
	 * Sends a GET when json is null, otherwise a POST of json as UTF-8, since setDoOutput switches
	 * HttpURLConnection to POST; the 20 s read timeout makes a stuck server fail the test instead
	 * of hanging it.
	 */
	private static String call(String address, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setReadTimeout(20000);
		if (json != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		return FileUtil.getContents(connection.getInputStream());
	}

	/**
	 * Builds the map start reads; a null host is kept so start's host check can reject it.
	 */
	private static Map<String, Object> context(String host, int port) {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("host", host);
		context.put("port", port);
		return context;
	}

	@Test
	public void aNodeServesItsImplementations() {
		assertEquals(base + "Greeter", node.getAddress(GreeterImpl.class));
		assertEquals(new HashSet<String>(Arrays.asList(base + "Greeter", base + "Tools")), new HashSet<String>(node.getAllAddresses()));
		// serve adds the node itself to the LocalRegistry, so a lookup by its class returns the
		// same instance.
		assertSame(node, LocalRegistry.getInstance().findWSImplemtation(ExampleNode.class));
		Greeter greeter = CXFClientHelper.getClient(node.getAddress(GreeterImpl.class), Greeter.class);
		assertEquals("Hello, Bea!", greeter.sayHello("Bea"));
		assertEquals(GreeterImpl.class, node.getImplementation(GreeterImpl.class).getClass());
		assertFalse(node.getServer(GreeterImpl.class).isStopped());
	}

	@Test
	public void aNodeStopsOneOrAllOfItsEndpoints() throws Exception {
		ExampleNode other = new ExampleNode();
		GreeterImpl greeter = new GreeterImpl();
		other.registerWSImplementation("Greeter", greeter);
		other.registerWSImplementation("Tools", new Tools.Impl());
		other.start(context("localhost", ServiceTest.freePort()));
		Server greeterServer = other.getServer(GreeterImpl.class);
		Server toolsServer = other.getServer(Tools.Impl.class);
		// Stopping by implementation instance stops only that endpoint and drops it from
		// getServer; Tools keeps running until stop() with no argument.
		other.stop(greeter);
		assertTrue(greeterServer.isStopped());
		assertNull(other.getServer(GreeterImpl.class));
		assertFalse(toolsServer.isStopped());
		other.stop();
		assertTrue(toolsServer.isStopped());
		assertFalse(other.isStarted());
	}

	@Test
	public void aNodeWithoutHostDoesNotStart() throws IOException {
		// fail throws AssertionError, an Error, so neither catch swallows it; any other Exception
		// is rethrown as AssertionError carrying its cause.
		try {
			new ExampleNode().start(context(null, ServiceTest.freePort()));
			fail("started without host");
		} catch (UncheckedException e) {
			assertEquals("host variable must be set statically in init method", e.getMessage());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void theNodeAnswersAPing() throws Exception {
		assertEquals("I am alive!!!", Pinger.ping(base + "PING"));
		assertTrue(call(base + "PING", null).contains("I'm alive!!!!"));
	}

	/**
	 * A call that the admin or the ping servlet hands on to a service is answered, and its connection
	 * stays open for the next call.
	 */
	@Test
	public void aCallHandedOnToAServiceKeepsItsConnection() throws Exception {
		GreeterImpl late = new GreeterImpl();
		// Stopped at the end, since aNodeServesItsImplementations expects exactly the Greeter and
		// Tools addresses.
		node.start("Late", late);
		for (String path : new String[] { "admin/Greeter", "Late" }) {
			try (Socket socket = new Socket("localhost", port)) {
				socket.setSoTimeout(20000);
				// ISO-8859-1 maps each byte to one char, so counting chars below counts the body's
				// bytes.
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				// Two requests on one socket: the second is answered only if the connection stayed
				// open after the first.
				for (int i = 0; i < 2; i++) {
					socket.getOutputStream().write(("GET /" + path + "?wsdl HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					assertEquals(path, "HTTP/1.1 200 OK", in.readLine());
					int length = -1;
					// Reads headers up to the blank line; "Content-Length: " is 16 characters, so
					// "Content-Length: 2048" gives 2048. Without that header length stays -1 and
					// the array allocation throws.
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
						length = line.startsWith("Content-Length: ") ? Integer.parseInt(line.substring(16)) : length;
					}
					char[] body = new char[length];
					// read may return fewer chars than asked, so it loops until the whole body is
					// read, which must happen before the next status line can be read.
					for (int read = 0; read < length; read += in.read(body, read, length - read)) {
					}
					assertTrue(path, new String(body).contains("sayHello"));
				}
			}
		}
		node.stop(late);
	}

	/**
	 * The form of an operation, reached from the admin page as a person would.
	 */
	private static String form(String operation) throws IOException {
		String admin = call(base + "admin/_ADMIN", null);
		assertTrue(admin.contains(base + "admin/editOperation?bindingQName="));
		// The anchor text must equal operation exactly; group 1 is its href, fetched as is.
		Matcher link = Pattern.compile("<a href='([^']*)' >" + operation + "</a>").matcher(admin);
		assertTrue(admin, link.find());
		return call(link.group(1), null);
	}

	/**
	 * The JSON that the form's page posts: its hidden values, and the request element's content.
	 */
	private static JSONObject filled(String form, String element, String field, String value) {
		JSONObject json = new JSONObject();
		// Collects every hidden input as a name/value pair; a match needs these attributes
		// single-quoted and in exactly this order.
		Matcher hidden = Pattern.compile("type='hidden' name='([^']*)' data-path='[^']*' value='([^']*)'").matcher(form);
		while (hidden.find()) {
			json.put(hidden.group(1), hidden.group(2));
		}
		// put returns the object itself, so ("sayHello", "name", "Alice") adds
		// {"sayHello":{"name":"Alice"}} beside the hidden values.
		return json.put(element, new JSONObject().put(field, value));
	}

	@Test
	public void theAdminPageListsTheEndpointsAndTheirOperations() throws IOException {
		String admin = call(base + "admin/_ADMIN", null);
		assertTrue(admin, admin.contains("{http://example.gind.belmerix.fr/}GreeterPort"));
		assertTrue(admin, admin.contains("Greeter?wsdl</a>"));
		assertTrue(admin, admin.contains(">sayHello</a>"));
		// Tools's operations appear too, since mountServlets hands every registered endpoint to
		// the admin page.
		assertTrue(admin, admin.contains(">readHeader</a>") && admin.contains(">sleep</a>"));
	}

	@Test
	public void anOperationShowsTheFormOfItsInput() throws IOException {
		String form = form("sayHello");
		assertTrue(form, form.contains("<input type='text' name='sayHello/name' data-path='sayHello/name'/>"));
		for (String hidden : new String[] { "endpointAddress", "soapAction", "serviceQName", "elementRequestQName", "elementResponseQName" }) {
			assertTrue(hidden, form.contains("type='hidden' name='" + hidden + "'"));
		}
		// A wsdlLocation matching no endpoint gives an error message instead of a form.
		String wrong = call(base + "admin/editOperation?bindingQName=b&operation=sayHello&endpointAddress=e&serviceQName=s&wsdlLocation=http://localhost/none", null);
		assertTrue(wrong, wrong.contains("wsdlLocation does not match any exposed endpoint"));
	}

	@Test
	public void theSentFormCallsTheService() throws IOException {
		String form = form("sayHello");
		assertTrue(call(base + "admin/_json2soap", filled(form, "sayHello", "name", "Alice").toString()).contains("<return>Hello, Alice!</return>"));
		assertTrue(call(base + "admin/_json2soap", filled(form, "sayHello", "name", "Bob").toString()).contains("<return>Hello, Bob!</return>"));
		// sleep takes an int, so "soon & later" is answered with an error that echoes it with &
		// escaped.
		String rejected = call(base + "admin/_json2soap", filled(form("sleep"), "sleep", "millis", "soon & later").toString());
		assertTrue(rejected, rejected.contains("Error") && rejected.contains("soon &amp; later"));
	}
}
