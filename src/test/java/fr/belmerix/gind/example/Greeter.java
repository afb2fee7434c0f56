/*
 * Declares a SOAP service whose one operation, sayHello, takes a part called name.
 */
package fr.belmerix.gind.example;

import javax.jws.WebParam;
import javax.jws.WebService;

@WebService(targetNamespace = "http://example.gind.belmerix.fr/")
public interface Greeter {

	String sayHello(@WebParam(name = "name") String name);
}
