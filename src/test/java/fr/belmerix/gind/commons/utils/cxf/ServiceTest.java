/*
 * Tests the server and client helpers against live HTTP endpoints. A shared Tools service is
 * published once on a free local port before the tests and stopped after them, while the greeter
 * test publishes and stops its own service. Every other test makes a fresh client proxy from the
 * shared server's address. Those tests check timeouts, interceptor registration, SOAP headers put
 * in the request context, and thread-local contexts.
 */
package fr.belmerix.gind.commons.utils.cxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.belmerix.gind.example.Greeter;
import fr.belmerix.gind.example.GreeterImpl;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing a service, calling it and reading its headers.
 */
public class ServiceTest {

	private static Server tools;

	/**
	 * Binding port 0 lets the system pick a free port. The socket is closed before the number is
	 * returned, so the service can bind that port.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void publishTools() throws IOException {
		// The shared service lives for the whole class, so tests must not stop it.
		tools = CXFServerHelper.getService("http://localhost:" + freePort() + "/Tools", Tools.Impl.class, new Tools.Impl());
		tools.start();
	}

	@AfterClass
	public static void stopTools() {
		tools.stop();
	}

	private static Tools client() {
		return CXFClientHelper.getClient(tools.getAddress(), Tools.class);
	}

	private static List<Header> headers(String name, String value) throws JAXBException {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new Header(new QName(Tools.NS, name), value, new JAXBDataBinding(String.class)));
		return headers;
	}

	@Test
	public void publishesAndStopsAService() throws IOException {
		String address = "http://localhost:" + freePort() + "/Greeter";
		Server greeter = CXFServerHelper.getService(address, GreeterImpl.class, new GreeterImpl());
		greeter.start();
		assertEquals(address, greeter.getAddress());
		assertEquals(new QName("http://example.gind.belmerix.fr/", "GreeterService"), greeter.getServiceQName());
		assertNull(greeter.getWsdlLocation());
		assertEquals("Hello, Ann!", CXFClientHelper.getClient(address, Greeter.class).sayHello("Ann"));
		greeter.stop();
		assertTrue(greeter.isStopped());
		// Once the service is stopped, a call to the same address must fail with a
		// WebServiceException.
		try {
			CXFClientHelper.getClient(address, Greeter.class).sayHello("Ann");
			fail("a stopped service answered");
		} catch (WebServiceException expected) {
		}
	}

	@Test
	public void aCallLongerThanTheTimeoutFails() {
		Tools client = client();
		// A 500 ms timeout. sleep(10) returns within it, and the assertion shows it echoes its
		// argument, while sleep(3000) must be cut off.
		CXFClientHelper.setTimeout(500, client);
		assertEquals(10, client.sleep(10));
		try {
			client.sleep(3000);
			fail("the call outlived its timeout");
		} catch (WebServiceException expected) {
		}
	}

	/**
	 * Counts every message it sees in the RECEIVE phase. The test expects one count per call.
	 */
	static class Counter extends AbstractPhaseInterceptor<Message> {
		int calls = 0;

		Counter() {
			super(Phase.RECEIVE);
		}

		@Override
		public void handleMessage(Message message) {
			calls++;
		}
	}

	@Test
	public void interceptorsAreAddedFoundAndRemoved() {
		Tools client = client();
		Counter counter = new Counter();
		CXFClientHelper.addInterceptors(client, counter);
		assertTrue(CXFClientHelper.hasInterceptor(client, Counter.class));
		client.sleep(0);
		assertEquals(1, counter.calls);
		CXFClientHelper.removeInterceptors(client, Counter.class);
		assertFalse(CXFClientHelper.hasInterceptor(client, Counter.class));
		client.sleep(0);
		// The count is still 1 after the second call, so removing by class took the counter out of
		// the chain it was added to.
		assertEquals(1, counter.calls);
	}

	@Test
	public void theServiceReadsTheHeaderThatTheClientPutsInItsContext() throws JAXBException {
		Tools client = client();
		// Header.HEADER_LIST is the request-context key CXF reads for outbound SOAP headers. The
		// header is built in the Tools namespace with a String data binding.
		CXFClientHelper.addPropertyInContext(client, Header.HEADER_LIST, headers("token", "secret"));
		assertEquals("secret", client.readHeader("token"));
		// A header name that was never sent reads back as null.
		assertNull(client.readHeader("other"));
	}

	@Test
	public void aThreadLocalContextKeepsValuesToTheirThread() throws Exception {
		Tools client = client();
		// With thread-local contexts switched on, a value set from another thread must not be seen
		// here, so the first read is null. The same value set on this thread is then read back.
		CXFClientHelper.activeThreadLocal(client, true);
		List<Header> headers = headers("token", "secret");
		Thread other = new Thread(() -> CXFClientHelper.addPropertyInContext(client, Header.HEADER_LIST, headers));
		other.start();
		other.join();
		assertNull(client.readHeader("token"));
		CXFClientHelper.addPropertyInContext(client, Header.HEADER_LIST, headers);
		assertEquals("secret", client.readHeader("token"));
	}
}
