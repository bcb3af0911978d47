package com.jalrafen.resourcelib;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
    /**
     * Text of the first element named tag inside element, trimmed; "" when there is none, so
     * callers can compare the result without a null check.
     */
    public static String getTagValue(String tag, Element element)
    {
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes == null || nodes.getLength() == 0)
        {
            return "";
        }
        Node node = nodes.item(0);
        String text = node.getTextContent();
        return (text != null) ? text.trim() : "";
    }

    /**
     * Splits a list written as "a;b" or "a, b" into its non-empty trimmed entries.
     */
    public static ArrayList<String> parseList(String list)
    {
        ArrayList<String> result = new ArrayList<String>();
        if (list != null)
        {
            for (String entry : list.split("[;,]"))
            {
                String value = entry.trim();
                if (value.length() > 0)
                {
                    result.add(value);
                }
            }
        }
        return result;
    }
}
