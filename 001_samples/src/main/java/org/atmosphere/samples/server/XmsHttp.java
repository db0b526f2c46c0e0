/*
 * Static helpers for the XMS REST interface and its XML. SendHTTPRequest opens a connection with
 * XML headers and the appid query and returns null on any failure; SendDeleteRequest builds on it
 * but throws instead. The parsers turn off external entity and DTD loading and return null rather
 * than throw. retrieveFirstNode strips the web_service envelope. getComponentResource, getReason
 * and getFeatureTransactionId each parse a string and read one value from the node that
 * retrieveFirstNode returns, so each yields null for empty or malformed text.
 */
package org.atmosphere.samples.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmsHttp {


    private static Logger logger = LoggerFactory.getLogger(XmsHttp.class.getName());
	/**
	 * Appends ?appid=app to url, so url must carry no query of its own: '.../eventhandlers/abc'
	 * becomes '.../eventhandlers/abc?appid=app'. The returned connection is connected but unread;
	 * the caller reads the response and disconnects.
	 */
	public static HttpURLConnection SendHTTPRequest(String url, String method) {
		URL server = null;
		HttpURLConnection connection = null;
		String finalURL = url + "?appid=app";
		
		try {
			server = new URL(finalURL);
		} catch (MalformedURLException ex) {
			logger.error(XmsHttp.class.getName(), ex);
			return null;
		}

		try {
			connection = (HttpURLConnection) server.openConnection();
		} catch (IOException ex) {
			logger.error(XmsHttp.class.getName(), ex);
			return null;
		}
		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		try {
			connection.setRequestMethod(method);
		} catch (ProtocolException ex) {
			logger.error(XmsHttp.class.getName(), ex);
			return null;
		}
		
		connection.setRequestProperty("Accept", "application/xml");
		connection.setRequestProperty("Content-type", "application/xml");
		
		try {
			connection.connect();
		} catch (IOException ex) {
			logger.error(XmsHttp.class.getName(), ex);
			return null;
		}
		return connection;
	}
	
	
    /**
     * Deletes an XMS resource, such as a call or an event handler.
     * @param url The resource's URL, without the query
     */
    public static void SendDeleteRequest(String url) {
		// A null connection, from any URL, open, method or connect failure, becomes an
		// IllegalArgumentException; getResponseCode then waits for the XMS reply, whose body is
		// not read.
		HttpURLConnection connection = SendHTTPRequest(url, "DELETE");
		if (connection == null) {
			throw new java.lang.IllegalArgumentException("Cannot send DELETE " + url);
		}
		try {
			logger.debug("Response to DELETE " + url + " is " + connection.getResponseCode() + " - " + connection.getResponseMessage());
		} catch (IOException ex) {
			throw new java.lang.IllegalArgumentException(ex.getMessage(), ex);
		}
		connection.disconnect();
    }
	
	
    /**
     * Parses straight from the connection's body and does not disconnect; any parser or I/O
     * failure is logged and gives null.
     */
    public static Document GetHTTPXMLResponse(HttpURLConnection connection){
    	
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder docBuild = null;
    	
    	// setFeature throws ParserConfigurationException for a feature the installed parser does
    	// not know, which makes this method return null.
    	try {
    		// Do not resolve external entities or DTDs
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		docBuild = factory.newDocumentBuilder();
    	} catch (ParserConfigurationException ex) {
    		logger.error(XmsHttp.class.getName(), ex);
    		return null;
    	}
    	Document xmlDoc = null;
    	DataInputStream in = null;
    	
    	try {
    		in = new DataInputStream(connection.getInputStream());
    		xmlDoc = docBuild.parse(in);
    	} catch (SAXException ex) {
    		logger.error(XmsHttp.class.getName(), ex);
    		return null;
    	} catch (IOException ex) {
    		logger.error(XmsHttp.class.getName(), ex);
    		return null;
    	}
    	return xmlDoc;
    }
    
	/**
	 * Retrieve a component resource.
	 * @param xmlString A string containing XML defining a web service
	 * @return The component resource.
	 */
	public static String getComponentResource(String xmlString) {
		// For <web_service version='1.0'><eventhandler identifier='abc'/></web_service> this
		// returns 'abc'; null input, a parse failure or a missing identifier each give null.
		Document xmlDoc = ConvertStringToXML(xmlString);
		Node rootNode = retrieveFirstNode(xmlDoc);
		
		String componentResource = null;
        if (rootNode != null){
            NamedNodeMap componentAttributes = rootNode.getAttributes();
            if (componentAttributes.getNamedItem("identifier") != null) {
                componentResource = componentAttributes.getNamedItem("identifier").getNodeValue();
            }
		}
        return componentResource;
	}
	
	
    public static Document ConvertStringToXML(String string){
    	
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder docBuilder = null;
    	// An empty string gives null without parsing, which is how a failed event read reaches
    	// MonitorEvents.
    	if (string == null || string.equals("")) {
    		return null;
    	}
    	
    	try {
    		// Do not resolve external entities or DTDs
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		docBuilder = factory.newDocumentBuilder();
    	} catch (ParserConfigurationException ex) {
    		logger.error(XmsHttp.class.getName(), ex);
    		return null;
    	}
    	
    	Document xmlDoc = null;
    	try {
    		// The text is already decoded, so any encoding named in the XML declaration is not
    		// used to read it.
    		xmlDoc = docBuilder.parse(new InputSource(new StringReader(string)));
    	} catch (SAXException ex) {
    		logger.error(XmsHttp.class.getName(), ex);
    		return null;
    	} catch (IOException ex) {
    		logger.error(XmsHttp.class.getName(), ex);
    		return null;
    	}
    	return xmlDoc;
    }
	
	
	/**
	 * Retrieve the first element node of the XML document tree. If the node is not an ELEMENT_NODE,
	 * its first child is used instead. If that node is a web_service element, its first ELEMENT_NODE
	 * child is returned, otherwise the node itself is returned.
	 * @param rootNode Root node
	 * @return Element node
	 */
	public static Node retrieveFirstNode(Node rootNode) {
		Node foundNode = null;
		if (rootNode == null) {
			return foundNode;
		}
		
		// A Document passed in is replaced by its first child, normally the document element.
		if (rootNode.getNodeType() != Node.ELEMENT_NODE) {
			rootNode = rootNode.getFirstChild();
		}
		
		// Inside web_service the first element child is returned, skipping whitespace text nodes
		// such as the newlines in the play request: <web_service><event
		// type='hangup'/></web_service> yields the event element, and an envelope with no element
		// child yields null.
		if (rootNode.getNodeName().equals("web_service")) {
			NodeList rootNodeList = rootNode.getChildNodes();
			int numRootChildNodes = rootNodeList.getLength();
			for (int i = 0; i < numRootChildNodes; i++) {
				Node rootChildNode = rootNodeList.item(i);
				if (rootChildNode.getNodeType() == Node.ELEMENT_NODE) {
					foundNode = rootChildNode;
					break;
				}
			}
		} else {
			foundNode = rootNode;
		}
		
		return foundNode;
	}
	
	
	/**
	 * Gets the reason for a completed action from the first event_data element.
	 * @param xmlString A string containing an event XML.
	 * @return The reason for the event.
	 */
	public static String getReason(String xmlString) {
		Document xmlDoc = ConvertStringToXML(xmlString);
		Node rootNode = retrieveFirstNode(xmlDoc);
		String reason = null;
		
		if (rootNode != null) {
			// Only direct children of the event element are searched, and the first event_data
			// wins: name='reason' value='x' gives 'reason : x'.
			NodeList childNodeList = rootNode.getChildNodes();
			int numChildNodes = childNodeList.getLength();
			for (int cni = 0; cni < numChildNodes; cni++) {
				Node childNode = childNodeList.item(cni);
				if (childNode.getNodeName().contentEquals("event_data")) {
					Element elem = (Element) childNode;
					String name = elem.getAttribute("name");
					String value = elem.getAttribute("value");
					return name + " : " + value;
				}
			}
		} 
		return reason;
	}
	
	
	/**
	 * Gets the transaction id for the feature from the returned XML.
	 * @param xmlString A string containing the XML for the feature.
	 * @return The transaction ID.
	 */
	public static String getFeatureTransactionId(String xmlString) {
		Document xmlDoc = ConvertStringToXML(xmlString);
		Node rootNode = retrieveFirstNode(xmlDoc);
		String transactionId = null;
		
		if (rootNode != null) {
			NodeList childNodeList = rootNode.getChildNodes();
			int numChildNodes = childNodeList.getLength();
			for (int cni = 0; cni < numChildNodes; cni++) {
				Node childNode = childNodeList.item(cni);
				// Searches two levels: each call_action or conf_action child, then that child's
				// own children, taking the first transaction_id found. For web_service > call >
				// call_action > play transaction_id='t1' it returns 't1'. The null check on
				// attributes skips text nodes, which have no attribute map.
				if (childNode.getNodeName().contentEquals("call_action") || childNode.getNodeName().contentEquals("conf_action")) {
					NodeList actionNodesList = childNode.getChildNodes();
					int numFeatureNodes = actionNodesList.getLength();
					for (int fni = 0; fni < numFeatureNodes; fni++) {
						Node featureNode = actionNodesList.item(fni);
						NamedNodeMap featureAttributes = featureNode.getAttributes();
						if (featureAttributes != null && featureAttributes.getNamedItem("transaction_id") != null) {
							transactionId = featureAttributes.getNamedItem("transaction_id").getNodeValue();
							break;
						}
					}
				}
				// Ends the outer loop as soon as the inner loop has found an id.
				if (transactionId != null) {
					break;
				}
			}
		} 
		return transactionId;
	}
}
