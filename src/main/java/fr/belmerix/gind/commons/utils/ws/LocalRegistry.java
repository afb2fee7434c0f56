/*
 * Holds one process-wide registry made of a list of exposed web service objects and two name-keyed
 * maps of other objects, all wrapped as synchronized collections. The instance is created on the
 * first getInstance call.
 */
package fr.belmerix.gind.commons.utils.ws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Useful for manage all instance that are exposed inside this node.
 */
public class LocalRegistry {

  private static LocalRegistry INSTANCE = null;
  private List<SPIWebServicePrimitives> webservices = Collections.synchronizedList(new ArrayList<SPIWebServicePrimitives>());
  private Map<String, Object> dwservices = Collections.synchronizedMap(new HashMap<String, Object>());
  private Map<String, Object> notifiers = Collections.synchronizedMap(new HashMap<String, Object>());

  private LocalRegistry() {
  }

  public static LocalRegistry getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new LocalRegistry();
    }
    return INSTANCE;
  }

  public void addWebService(SPIWebServicePrimitives webservice) {
    webservices.add(webservice);
  }

  /**
   * Matches on exact class name, so a subclass instance does not match; the first registered match
   * wins, and null means none.
   */
  @SuppressWarnings("unchecked")
  public <T> T findWSImplemtation(Class<T> implementationClass) {
    for (SPIWebServicePrimitives ws : webservices) {
      if (ws.getClass().getName().equals(implementationClass.getName())) {
        return (T) ws;
      }
    }
    return null;
  }

  /**
   * A repeated name replaces the earlier object, here and in addNotifier.
   */
  public void addDWService(String name, Object dw) {
    dwservices.put(name, dw);
  }

  public Object findDWImplemtation(String name) {
    return dwservices.get(name);
  }

  public void addNotifier(String name, Object n) {
    notifiers.put(name, n);
  }

  public Object findNotifier(String name) {
    return notifiers.get(name);
  }

}
