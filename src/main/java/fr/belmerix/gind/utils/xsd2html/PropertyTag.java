package fr.belmerix.gind.utils.xsd2html;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A named value that a generated form posts beside the element's content.
 */
public class PropertyTag {

	private final QName name;

	private final boolean hidden;

	private final String value;

	public PropertyTag(QName name, boolean hidden, String value) {
		this.name = name;
		this.hidden = hidden;
		this.value = value;
	}

	public QName getName() {
		return name;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The properties by name, in their order.
	 */
	public static Map<QName, PropertyTag> createMap(PropertyTag[] properties) {
		// LinkedHashMap keeps the array's order, the order in which the form shows the properties.
		Map<QName, PropertyTag> res = new LinkedHashMap<QName, PropertyTag>();
		for (PropertyTag property : properties) {
			// A later property with the same name replaces the earlier one but keeps its place in
			// the order.
			res.put(property.getName(), property);
		}
		return res;
	}
}
