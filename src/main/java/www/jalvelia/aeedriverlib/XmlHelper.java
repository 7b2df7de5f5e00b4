/*
 * DOM helpers that strip text nodes from an element and then collect its children as a
 * name-to-text map, a name-to-node map or an ordered list.
 */
package www.jalvelia.aeedriverlib;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Node;

public class XmlHelper {

    public static void removeAllTextNodes(Node parentNode) {
        // Iterating backwards keeps the indexes of unvisited children valid after a removal.
        // Recursion goes only into children with more than one child node, so an element like <int
        // name="a">5</int>, whose only child is its text, keeps that text, while whitespace
        // between elements is removed.
        for (int i = parentNode.getChildNodes().getLength() - 1; i >= 0; i--) {
            Node node = parentNode.getChildNodes().item(i);
            if (node.getNodeType() == Node.TEXT_NODE) {
                parentNode.removeChild(node);
            } else {
                if(node.hasChildNodes()&& node.getChildNodes().getLength()>1)removeAllTextNodes(node);
            }
        }
    }

    public static LinkedHashMap<String,String> findChildNodeAttrTexts(Node xmlNode,String attrName) {
        removeAllTextNodes(xmlNode);
        LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
        for (int j = 0, l =  xmlNode.getChildNodes().getLength(); j < l; j++) {
            Node   node =  xmlNode.getChildNodes().item(j);
            // Every remaining child must be an element that carries attrName. A repeated key
            // overwrites the value but keeps its first position.
            String key = node.getAttributes().getNamedItem(attrName).getTextContent();
            String value = StringEscapeUtils.unescapeXml(node.getTextContent());
            map.put(key, value);
        }
        return map;
    }

    public static LinkedHashMap<String, Node> findChildNodes(Node xmlNode) {
        LinkedHashMap<String, Node> map = new LinkedHashMap<String, Node>();
        removeAllTextNodes(xmlNode);
        for (int j = 0, l = xmlNode.getChildNodes().getLength(); j < l; j++) {
            Node node = xmlNode.getChildNodes().item(j);
            // Keyed by tag name, so among siblings sharing a name only the last node is kept.
            map.put(node.getNodeName(), node);
        }
        return map;
    }

    public static LinkedList<Node> findChildLinkedNodes(Node xmlNode) {
        removeAllTextNodes(xmlNode);
        // Keeps every child in document order, including ones with the same name.
        LinkedList<Node> lst = new LinkedList<Node>();
        for (int j = 0, l =  xmlNode.getChildNodes().getLength(); j < l; j++) {
            lst.add( xmlNode.getChildNodes().item(j));
        }
        return lst;
    }
}
