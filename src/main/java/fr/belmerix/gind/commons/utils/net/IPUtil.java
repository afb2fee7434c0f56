package fr.belmerix.gind.commons.utils.net;

/**
 * Host names as they are printed in addresses.
 */
public class IPUtil {

	/**
	 * The host that addresses are printed with: wildcardName in place of a wildcard host (0.0.0.0
	 * or ::) when given, and an IPv6 literal as [host]:port, since it cannot take the port after a
	 * plain colon. A null host stays null.
	 */
	public static String createPrettyHost(String host, int port, String wildcardName) {
		if (host == null) {
			return null;
		}
		if (wildcardName != null && (host.equals("0.0.0.0") || host.equals("::"))) {
			return wildcardName;
		}
		// For example, ::1 with 8080 gives [::1]:8080. Any other host, bracketed or not, comes
		// back without the port.
		if (host.contains(":") && !host.startsWith("[")) {
			return "[" + host + "]:" + port;
		}
		return host;
	}
}
