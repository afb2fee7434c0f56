/*
 * Lifecycle and lookup contract for a hosted web service, implemented by CXFServer.
 */
package fr.belmerix.gind.commons.utils.cxf;

import javax.xml.namespace.QName;

public interface Server {

    void start(ClassLoader... cl);

    void stop();

    QName getServiceQName();

    String getAddress();

    boolean isStopped();

    String getWsdlLocation();

}
