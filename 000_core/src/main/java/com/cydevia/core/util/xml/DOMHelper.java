package com.cydevia.core.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reading of DOM elements.
 */
public final class DOMHelper {

    private DOMHelper() {
    }

    /**
     * @return the first child element with the given tag name, null if there is none
     */
    public static Element getContainedElement(Element parent, String tagName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tagName.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return the child elements with the given tag name, in document order
     */
    public static List<Element> getContainedElements(Element parent, String tagName) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tagName.equals(((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * @return the value of the attribute, null if the element does not have it
     */
    public static String getAttributeValue(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * @return the value of the attribute, the default if the element does not have it
     */
    public static String getAttributeValue(Element element, String name, String defaultValue) {
        String value = getAttributeValue(element, name);
        return value != null ? value : defaultValue;
    }
}
