/*
 * Static helpers that read text from VAST XML elements and convert HH:MM:SS durations to
 * milliseconds. An element with more than one child node is read through its CDATA sections, one
 * with a single child through that child's value, and text is trimmed.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.util.AdLog;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VastXmlUtils {

    /**
     * Concatenates the trimmed text of every CDATA child and ignores plain text nodes; with no
     * CDATA child it returns an empty string.
     */
    protected static String getCdataText(Element dataElement) {
        String cdataText = "";
        NodeList childNodes = dataElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                Node cdataChild = childNodes.item(i);
                cdataText += cdataChild.getNodeValue().trim();
            }
        }
        return cdataText;
    }

    /**
     * Returns one trimmed value per matching descendant; an empty element has no first child, so
     * it throws, is logged and is left out.
     */
    protected static ArrayList<String> getTagValues(Element parent, String tagName) {
        ArrayList<String> tagValues = new ArrayList<String>();
        String tagValue = null;
        NodeList tagNodes = parent.getElementsByTagName(tagName);
        if (tagNodes != null && tagNodes.getLength() > 0) {

            for (int i = 0; i < tagNodes.getLength(); i++) {
                Element tagElement = (Element) tagNodes.item(i);
                try {
                    if (tagElement.getChildNodes().getLength() > 1) {
                        tagValue = getCdataText(tagElement);
                    } else {
                        tagValue = tagElement.getFirstChild().getNodeValue();
                    }
                    if (tagValue != null) {
                        tagValue = tagValue.trim();
                        tagValues.add(tagValue);
                    }

                } catch (Exception e) {
                    AdLog.logMessage("2Exception while parsing", e.toString());
                }
            }
        }
        return tagValues;
    }

    /**
     * Reads only the first matching descendant; null when none matches or the element is empty.
     */
    protected static String getTagValue(Element parent, String tagName) {
        String tagValue = null;
        NodeList tagNodes = parent.getElementsByTagName(tagName);
        if (tagNodes != null && tagNodes.getLength() > 0) {

            Element tagElement = (Element) tagNodes.item(0);
            try {
                if (tagElement.getChildNodes().getLength() > 1) {
                    tagValue = getCdataText(tagElement);
                } else {
                    tagValue = tagElement.getFirstChild().getNodeValue();
                }
                if (tagValue != null) {
                    tagValue = tagValue.trim();
                }
            } catch (Exception e) {
                AdLog.logMessage("Exception while parsing" + tagName, e.toString());
            }

        }
        return tagValue;
    }

    protected static int parseDurationMs(String durationString) {
        int milliseconds = 0;
        try {
            // At most three parts, so "1:2:3:4" leaves "3:4" as the last part, which fails to
            // parse and gives 0.
            String sections[] = durationString.split(":", 3);
            int len = sections.length;
            // Parts are hours, minutes, seconds in that order: "00:01:30" gives 90 seconds, then
            // 90000 ms; a lone "5" is read as 5 hours.
            for(int i = 0; len > 0 && i< len; i++){
                int val = Integer.parseInt(sections[i]);
                if(i == 0){
                    milliseconds += val * 60 * 60;
                }else if(i == 1){
                    milliseconds += val * 60;
                }else if(i == 2){
                    milliseconds += val;
                }
            }
            milliseconds = milliseconds * 1000;
        } catch (Throwable t) {
            // Any non-integer part, such as fractional seconds in "00:00:15.500", makes the result
            // 0.
            milliseconds = 0;
        }
        return milliseconds;
    }


}
