/*
 * Serves XmlRpcRuntimeDaemonInterface over XML-RPC on the loopback address, so the robot program's
 * rpc_factory("xmlrpc", "http://127.0.0.1:<port>/RPC2") reaches its methods as
 * <handler name>.<method>. Extensions are enabled because calibrate_to_target returns null, which
 * plain XML-RPC cannot carry.
 */
package com.evnevex.robot.vision.impl.runtime.daemon;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class VisionXmlRpcServer {

    private final WebServer webServer;

    public VisionXmlRpcServer(int port) throws XmlRpcException {
        webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        PropertyHandlerMapping handlerMapping = new PropertyHandlerMapping();
        handlerMapping.addHandler(XmlRpcRuntimeDaemonInterface.HANDLER_NAME, XmlRpcRuntimeDaemonInterface.class);
        XmlRpcServer xmlRpcServer = webServer.getXmlRpcServer();
        xmlRpcServer.setHandlerMapping(handlerMapping);
        ((XmlRpcServerConfigImpl) xmlRpcServer.getConfig()).setEnabledForExtensions(true);
    }

    public void start() throws IOException {
        webServer.start();
    }
}
