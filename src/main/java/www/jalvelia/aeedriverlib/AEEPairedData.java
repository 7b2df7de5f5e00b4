/*
 * Holds a set of pairing values as strings and fills them from an XML text. readConfig parses the
 * text and treats the document's first child as the root. It then uses removeAllTextNodes and
 * findChildNodeAttrTexts to map each child's name attribute to its text, and copies the known keys
 * into fields. Keys missing from the XML leave their field unchanged, and the getters and setters
 * read and replace the same fields.
 */
package www.jalvelia.aeedriverlib;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AEEPairedData {
    final String TAG = "AEEPairedData";
    private String AEEEVersion = "V1.01";
    private String AEEID = "";
    /**
     * Defaults used until readConfig or a setter replaces them; curAPNum follows ApNum when the
     * XML gives no CurAPNum.
     */
    private String ApNum = "000000000";
    private String curAPNum = "000000000";
    private String LocalID = "";
    private String PairedDate = "";

    void removeAllTextNodes(Node node) {
        // Walks backwards so that removing a child does not shift the indices still to be visited.
        for (int i = node.getChildNodes().getLength() - 1; i >= 0; i--) {
            Node oldChild = node.getChildNodes().item(i);
            if (oldChild.getNodeType() == Node.TEXT_NODE) {
                node.removeChild(oldChild);
            } else {
                // Recurses only into children with more than one child node, so an element whose
                // single child is its value text keeps that text.
                if (oldChild.hasChildNodes()) {
                    if (oldChild.getChildNodes().getLength() > 1) {
                        removeAllTextNodes(oldChild);
                    }
                }
            }
        }
    }

    /**
     * Every remaining child must be an element carrying attrName, since its attributes and the
     * named item are dereferenced directly.
     */
    LinkedHashMap<String, String> findChildNodeAttrTexts(Node node, String attrName) {
        removeAllTextNodes(node);
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        for (int i = 0, maxI = node.getChildNodes().getLength(); i < maxI; i++) {
            Node child = node.getChildNodes().item(i);
            Node attrItem = child.getAttributes().getNamedItem(attrName);
            String attrName2 = attrItem.getTextContent();
            // The parser has already decoded entities, so this decodes a second time: a stored
            // "&amp;lt;" ends up as "<".
            String unescapeTagStr = StringEscapeUtils.unescapeXml(child.getTextContent());
            // A duplicate name overwrites the earlier value but keeps the earlier entry's position
            // in the map.
            data.put(attrName2, unescapeTagStr);
        }
        return data;
    }

    public void readConfig(String xmlStr) throws Exception {
        // Null or empty input returns at once, leaving every field as it was.
        if (TextUtils.isEmpty(xmlStr)) return;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Keep external entities from being resolved where the parser supports it
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(new InputSource(new StringReader(xmlStr)));
        // Assumes the root element comes first, with no comment or processing instruction before
        // it.
        Node systemNode = doc.getFirstChild();
        LinkedHashMap<String, String> tags = findChildNodeAttrTexts(systemNode, "name");
        for (Map.Entry<String, String> pairs : tags.entrySet()) {
            String key = pairs.getKey();
            // Names not listed here are read but ignored.
            switch (key) {
                case "AEEEVersion":
                    AEEEVersion = pairs.getValue();
                    break;
                case "AEEID":
                    AEEID = pairs.getValue();
                    break;
                case "ApNum":
                    ApNum = pairs.getValue();
                    break;
                case "CurAPNum":
                    curAPNum = pairs.getValue();
                    break;
                case "LocalID":
                    LocalID = pairs.getValue();
                    break;
                case "PairedDate":
                    PairedDate = pairs.getValue();
                    break;
            }
        }
        if (!tags.containsKey("CurAPNum")) {
            // Copies whatever ApNum holds now, parsed or earlier: ApNum "123" with no CurAPNum
            // gives curAPNum "123".
            curAPNum = ApNum;
        }
    }

    public AEEPairedData() {
    }

    public String getAEEID() {
        return AEEID;
    }

    public String getAEEVersion() {
        return AEEEVersion;
    }

    public String getApNum() {
        return ApNum;
    }

    public String getCurAPNum() {
        return curAPNum;
    }

    public String getLocalID() {
        return LocalID;
    }

    public String getPairedDate() {
        return PairedDate;
    }

    public void setAEEID(String AEEID) {
        this.AEEID = AEEID;
    }

    public void setAEEVersion(String AEEVersion) {
        this.AEEEVersion = AEEVersion;
    }

    public void setApNum(String apNum) {
        ApNum = apNum;
    }

    public void setCurAPNum(String curAPNum) {
        this.curAPNum = curAPNum;
    }

    public void setLocalID(String localID) {
        LocalID = localID;
    }

    public void setPairedDate(String pairedDate) {
        PairedDate = pairedDate;
    }
}
