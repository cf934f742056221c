package calralia.gis.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers. Documents are parsed without namespace processing, so elements are found by their
 * names as written, prefix included (e.g. "wfs:WFS_Capabilities").
 */
public class XMLUtils {

    /**
     * Parses text that is already decoded; charset names the encoding it was read with. Returns
     * null when the text is not well-formed XML.
     */
    public static Document createDocument(String contents, String charset) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            InputSource source = new InputSource(new StringReader(contents));
            source.setEncoding(charset);
            return factory.newDocumentBuilder().parse(source);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first child element with that name, or null (also for a null parent).
     */
    public static Node getChild(Node parent, String name) {
        List children = getChildren(parent, name);
        return children == null ? null : (Node) children.get(0);
    }

    /**
     * The child elements with that name in document order, or null when there are none.
     */
    public static List getChildren(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        List result = new ArrayList();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add(node);
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * The text inside the node, trimmed.
     */
    public static Object getNodeValue(Node node) {
        return node.getTextContent().trim();
    }

    /**
     * The text of the named child element, or null when there is no such child.
     */
    public static String getSonValue(Node parent, String name) {
        Node child = getChild(parent, name);
        return child == null ? null : (String) getNodeValue(child);
    }

    /**
     * The value of the element's attribute, or null when it has none.
     */
    public static String getPropertyValue(Node node, String name) {
        if (node instanceof Element && ((Element) node).hasAttribute(name)) {
            return ((Element) node).getAttribute(name);
        }
        return null;
    }

    /**
     * GETs the URL and decodes the whole answer with the charset.
     */
    public static String getRequestResult(URL url, String charset) throws Exception {
        InputStream in = url.openStream();
        try {
            return new String(in.readAllBytes(), charset);
        } finally {
            in.close();
        }
    }
}
