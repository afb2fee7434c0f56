/*
 * Manages the lifecycle of CXF web service endpoints sharing one host and port. Subclasses
 * register implementations by query path. start() reads host, port and proxy flag from the context
 * map, runs the onInit hook, and publishes each registered implementation not yet running; stop()
 * shuts them all down. The first endpoint started also yields the shared Jetty engine and
 * destination. Address lookups combine prettyHost and port with the registered paths.
 */
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.cxf.CXFServer;
import fr.belmerix.gind.commons.utils.cxf.CXFServerHelper;
import fr.belmerix.gind.commons.utils.cxf.Server;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.net.IPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.apache.cxf.transport.http_jetty.JettyHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SPIWebServicePrimitives {

  private static final Logger LOG = LoggerFactory.getLogger(SPIWebServicePrimitives.class.getName());

  private String host = null;
  protected String prettyHost = null;
  protected int port = -1;
  protected boolean proxify = false;
  protected boolean isStarted = false;
  /**
   * Registered implementations keyed by query path, read by start() and by the lookup methods.
   */
  private Map<String, Object> wsMap = Collections.synchronizedMap(new HashMap<String, Object>());
  /**
   * Running servers keyed by implementation object; an entry here means that implementation is
   * already published.
   */
  protected Map<Object, Server> endpoints = Collections.synchronizedMap(new HashMap<Object, Server>());
  protected Map<String, Object> context = Collections.synchronizedMap(new HashMap<String, Object>());

  protected JettyHTTPServerEngine jettyServer = null;

  private JettyHTTPDestination jettyHttpDestination = null;

  /**
   * Sets up host, port and proxy flag from the context, then calls onInit.
   */
  public void init(Map<String, Object> context) throws RuntimeException {
    // port accepts any value whose string form parses as an int, such as 8080 or "8080"; proxify
    // is true only when proxy-port's string form is "true", ignoring case.
    this.host = (String) context.get("host");
    if (context.get("port") != null) {
      this.port = Integer.parseInt(String.valueOf(context.get("port")));
    }
    if (context.get("proxy-port") != null) {
      this.proxify = Boolean.parseBoolean(context.get("proxy-port").toString());
    }
    this.prettyHost = IPUtil.createPrettyHost(host, port, null);
    // check after init
    if (this.host == null) {
      throw new UncheckedException(new Exception("host variable must be set statically in init method"));
    }
    if (this.port == -1) {
      throw new UncheckedException(new Exception("port variable must be set statically in init method"));
    }
    // onInit runs only after host and port have passed the checks above.
    onInit(context);
  }

  public abstract void onInit(Map<String, Object> context) throws RuntimeException;

  public boolean isStarted() {
    return this.isStarted;
  }

  /**
   * Useful for retrieve the current implementation at runtime
   */
  public void registerWSImplementation(String queryPath, Object implementation) {
    wsMap.put(queryPath, implementation);

  }

  public static String createAddress(String host, int port, String queryPath) {
    if (!host.contains(":")) {
      return "http://" + (host + ":" + port + "/" + queryPath).replace("//", "/");
    }
    return "http://" + (host + "/" + queryPath).replace("//", "/");
  }

  public void start(String queryPath, Object implementation, JAXBContext... jaxbcontexts) {
    this.start(queryPath, implementation, (ClassLoader) null, jaxbcontexts);
  }

  public void start(String queryPath, Object implementation, ClassLoader cl, JAXBContext... jaxbcontexts) {
    // The server binds on all interfaces, while the logged address uses prettyHost.
    String address = createAddress("0.0.0.0", port, queryPath);
    String prettyAddress = createAddress(prettyHost, port, queryPath);
    LOG.info("Start ws at: " + prettyAddress + " with implementation: " + implementation);

    CXFServer endpoint = (CXFServer) CXFServerHelper.getService(address, implementation.getClass(), implementation, jaxbcontexts);
    endpoint.start(cl);

    // Only the first endpoint started supplies the engine and the destination; the engine is read
    // reflectively from JettyHTTPDestination's private field named engine.
    if (jettyServer == null) {
      jettyServer = (JettyHTTPServerEngine) ReflectionHelper.getPrivateFieldValue(JettyHTTPDestination.class, endpoint.getServer().getDestination(), "engine");
    }
    if (jettyHttpDestination == null) {
      jettyHttpDestination = (JettyHTTPDestination) endpoint.getServer().getDestination();
    }
    LOG.info(implementation.getClass().getSimpleName() + " is started at: " + address);

    endpoints.put(implementation, endpoint);
  }

  public void stop(Object implementation) throws Exception {
    // Removing the entry lets a later start() publish this implementation again.
    Server server = endpoints.remove(implementation);
    server.stop();
  }

  public void start() throws Exception {
    init(context);

    // Implementations already in endpoints are skipped, so calling start() again re-reads the
    // context but does not republish running services.
    for (Map.Entry<String, Object> entry : wsMap.entrySet()) {
      if (endpoints.get(entry.getValue()) == null) {
        start(entry.getKey(), entry.getValue());
      }
    }

    this.isStarted = true;
  }

  public JettyHTTPDestination getJettyHttpDestination() {
    return jettyHttpDestination;
  }

  public void start(Map<String, Object> context) throws Exception {
    if (context != null) {
      // A null context keeps the map held before.
      this.context = context;
    }
    start();
  }

  public void stop() throws Exception {

    for (Iterator<Object> implementations = endpoints.keySet().iterator(); implementations.hasNext();) {
      Server server = endpoints.get(implementations.next());
      server.stop();
    }
    // Cleared after every server has stopped, so a later start() republishes all registered
    // implementations.
    endpoints.clear();
    this.isStarted = false;
  }

  /**
   * Searches registered implementations rather than running servers, so it returns an address even
   * before start(); it returns null when no implementation has exactly that class name.
   */
  public String getAddress(Class<?> implementationClass) {
    for (Map.Entry<String, Object> entry : wsMap.entrySet()) {
      if (implementationClass.getName().equals(entry.getValue().getClass().getName())) {
        return SPIWebServicePrimitives.createAddress(prettyHost, port, entry.getKey());
      }
    }
    return null;
  }

  /**
   * Searches only running servers, so it returns null before start() and after stop().
   */
  public Server getServer(Class<?> implementationClass) {
    for (Map.Entry<Object, Server> entry : endpoints.entrySet()) {
      if (implementationClass.getName().equals(entry.getKey().getClass().getName())) {
        return entry.getValue();
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T> T getImplementation(Class<T> implementationClass) {
    for (Map.Entry<String, Object> entry : wsMap.entrySet()) {
      if (implementationClass.getName().equals(entry.getValue().getClass().getName())) {
        return (T) entry.getValue();
      }
    }
    return null;
  }

  public List<String> getAllAddresses() {
    List<String> res = new ArrayList<String>();
    for (Map.Entry<String, Object> entry : wsMap.entrySet()) {
      res.add(createAddress(prettyHost, port, entry.getKey()));
    }
    return res;
  }

  public String getPrettyHost() {
    return prettyHost;
  }

  public int getPort() {
    return port;
  }

}
