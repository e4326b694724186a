/*
 * Helpers that pull text out of DOM elements of the ad XML response and turn hh:mm:ss durations
 * into milliseconds. getTextValue and getTextValues share one rule: an element with exactly one
 * child uses that node's value, one with several children joins its CDATA sections through
 * getCharacterDataFromElement, and a childless element gives no text. Parse failures are passed to
 * reportException on the ad reached through the server API given to the constructor, but only when
 * every link in that chain is non-null.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.util.RLog;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Class with helper methods for parsing the ad XML response.
 * 
 */
public final class RhythmAdResponseParserHelper{
	/**
	 * Used only to reach the ad for reportException; when it is null, failures go unreported.
	 */
	private RhythmAdServerAPI mRhythmAdServerAPI;

	public RhythmAdResponseParserHelper(RhythmAdServerAPI rhythmAdServerAPI) {
		mRhythmAdServerAPI = rhythmAdServerAPI;
	}

	/**
	 * Joins the trimmed values of direct CDATA children only, skipping other text nodes, so <a>
	 * <![CDATA[x]]> </a> gives "x". Returns "" rather than null for a null element or one without
	 * CDATA.
	 */
	protected static String getCharacterDataFromElement(Element e) {
		String tagText = "";
		if (e != null) {
			NodeList nl = e.getChildNodes();
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);
					if (node != null && node.getNodeType() == Node.CDATA_SECTION_NODE) {
						String nodeValue = node.getNodeValue();
						if (nodeValue != null) {
							tagText += nodeValue.trim();
						}
					}
				}
			}
		}
		return tagText;
	}

	/**
	 * getElementsByTagName matches all descendants, so this collects one trimmed value per
	 * matching element in document order. Childless elements add nothing, and a failure on one
	 * element is reported before the loop moves on.
	 */
	protected final ArrayList<String> getTextValues(Element ele, String tagName) {
		ArrayList<String> textVals = new ArrayList<String>();
		if (ele != null) {
			NodeList nl = ele.getElementsByTagName(tagName);
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element el = (Element) nl.item(i);
					if (el != null) {
						try {
							String textVal = null;
							NodeList childNodes = el.getChildNodes();
							if (childNodes != null) {
								int childNodesLength = childNodes.getLength();
								// Several children usually means whitespace around a CDATA
								// section, and only the CDATA text is kept.
								if (childNodesLength > 1) {
									textVal = getCharacterDataFromElement(el);
								} else if (childNodesLength == 1) {
									Node node = el.getFirstChild();
									if (node != null) {
										textVal = node.getNodeValue();
									}
								}
							}
							if (textVal != null) {
								textVal = textVal.trim();
								textVals.add(textVal);
							}
						} catch (Exception e) {
							RLog.e("2Exception while parsing",e.toString());
							if ( (mRhythmAdServerAPI != null) && (null != mRhythmAdServerAPI.rhythmAdParameters) && (null != mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd))
								mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e);
						}
					}
				}
			}
		}
		return textVals;
	}

	/**
	 * Same rule as getTextValues but reads only the first matching descendant. It returns null
	 * when nothing matches or that element has no children.
	 */
	protected final String getTextValue(Element ele, String tagName) {
		String textVal = null;
		if (ele != null) {
			NodeList nl = ele.getElementsByTagName(tagName);
			if (nl != null && nl.getLength() > 0) {
				Element el = (Element) nl.item(0);
				if (el != null) {
					try {
						NodeList childNodes = el.getChildNodes();
						if (childNodes != null) {
							int childNodesLength = childNodes.getLength();
							if (childNodesLength > 1) {
								textVal = getCharacterDataFromElement(el);
							} else if (childNodesLength == 1) {
								Node node = el.getFirstChild();
								if (node != null) {
									textVal = node.getNodeValue();
								}
							}
							if (textVal != null) {
								textVal = textVal.trim();
							}
						}
					} catch (Exception e) {
						RLog.e("Exception while parsing" + tagName,e.toString());
						if ( (mRhythmAdServerAPI != null) && (null != mRhythmAdServerAPI.rhythmAdParameters) && (null != mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd))
							mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e);
					}
				}
			}
		}
		return textVal;
	}

	/**
	 * Converts a duration of the form hh:mm:ss to milliseconds
	 * 
	 * @param time
	 * @return the duration in milliseconds, 0 on error
	 */
	protected final int convertDuration(String time) {
		int duration = 0;
		try {

			if (time != null) {
				int multiplier = 1000;
				// With limit 3, anything past a third colon stays in the seconds part, so
				// "0:0:5:1" fails to parse there.
				String[] dur = time.split(":", 3);
				for (int i = 0, len = dur.length; len > 0 && i < len; i++) {
					int value = 0;
					try {
						value = Integer.parseInt(dur[i]);
					} catch (NumberFormatException nfe) {
						if ( (mRhythmAdServerAPI != null) && (null != mRhythmAdServerAPI.rhythmAdParameters) && (null != mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd))
							mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(nfe, "dur[" + i + "] = "
									+ dur[i]);		
						// Stops at the first bad part but keeps what earlier parts added, so
						// "1:xx:30" yields 3600000 and "00:00:05.5" yields 0.
						break;
					}
					// Position decides the unit, counted from hours. So "01:02:03" gives 3723 s,
					// then 3723000 ms, while "90" alone counts as 90 hours.
					if (i == 0) {
						duration += value * 60 * 60;
					} else if (i == 1) {
						duration += value * 60;
					} else if (i == 2) {
						duration += value;
					}
				}
				// The math is in int, so totals past about 596 hours wrap around.
				duration *= multiplier;
			}
		} catch (Exception e) {
			if ( (mRhythmAdServerAPI != null) && (null != mRhythmAdServerAPI.rhythmAdParameters) && (null != mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd))
				mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e);
			// A null time also ends at 0, because duration starts at 0 and is never changed.
			duration = 0;
		}
		return duration;
	}
}
