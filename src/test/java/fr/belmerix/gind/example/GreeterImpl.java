/*
 * Answers sayHello by concatenation: "Bea" gives "Hello, Bea!", and null gives "Hello, null!".
 */
package fr.belmerix.gind.example;

import javax.jws.WebService;

@WebService(endpointInterface = "fr.belmerix.gind.example.Greeter", serviceName = "GreeterService", targetNamespace = "http://example.gind.belmerix.fr/")
public class GreeterImpl implements Greeter {

	@Override
	public String sayHello(String name) {
		return "Hello, " + name + "!";
	}
}
