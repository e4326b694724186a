/*
 * Parses VAST ad XML into a MediaResponse holding one VideoSession. When the first Ad holds a
 * Wrapper, its impression, error, click and tracking URLs are recorded under the current depth and
 * its VASTAdTagURI goes to the AdRequester with this parser as callback; an InLine response adds
 * its URLs and duration, then finishParsing builds the session and calls the requester's listener.
 * All URL maps, depth, wrapper count and the raw response list are fields, so successive
 * parseResponse calls on one instance add to the same state. Parse failures go to the requester as
 * AD_SERVER_ERROR, other failures in the Ad handling as NO_AD.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.media.MediaResponse;
import com.brameno.ad.sdk.media.VideoSession;
import com.brameno.ad.sdk.remote.AdCallback;
import com.brameno.ad.sdk.remote.AdRequester;
import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdError;
import com.brameno.ad.sdk.util.AdLog;
import com.brameno.ad.sdk.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class AdResponseParser implements AdCallback {

	private final String logTag = "RhythmAdResponseParser";
	private MediaResponse mediaResponse = new MediaResponse();
	private VastXmlUtils xmlUtils = null;

	private VideoSession videoSession;

	private final String adTag = "Ad";
	private final String wrapperTag = "Wrapper";
	private final String vastAdTagUriTag = "VASTAdTagURI";
	private final String creativesTag = "Creatives";
	private final String creativeTag = "Creative";
	private final String linearTag = "Linear";
	private final String trackingEventsTag = "TrackingEvents";
	private final String trackingTag = "Tracking";
	private final String inLineTag = "InLine";
	private final String videoClicksTag = "VideoClicks";
	private final String durationTag = "Duration";
	private final String clickThroughTag="ClickThrough";
	private final String customClickTag="CustomClick";
	

	private final String idAttr = "id";
	private final String eventAttr = "event";
	private String impressionId;

    private String wrapperUri;
	private String mediaType;
	private String mediaId;

	private boolean noAd = false;

	HashMap<String, HashMap<String, String>> extraParams = new HashMap<String, HashMap<String, String>>();

	private final String rhythmId = "Rhythm";
	private final String newMediaId = "Rhythm NewMedia";
	/**
	 * Wrapper depth used as the map key for every URL added; 0 for the first response, raised by
	 * one per wrapper.
	 */
	private int depth = 0;
	/**
	 * Read from AdSettings once, when this parser is created.
	 */
	private int maxWrapperDepth = AdSettings.wrapperLevels;
	private int wrapperCount = 0;
	private boolean isRhythmAd = false;
	private int durationMs;
	/**
	 * Each URL map below goes from depth key to the URLs found at that depth; finishParsing files
	 * them under event names.
	 */
	private HashMap<String, List<String>> impressionUrls = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> errorUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> rhythmCompletionUrls = new HashMap<String, List<String>>();
	HashMap<String, HashMap<String, List<String>>> trackingUrlsByEvent = new HashMap<String, HashMap<String, List<String>>>();
	HashMap<String, List<String>> creativeViewUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> startUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> pauseUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> resumeUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> firstQuartileUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> midpointUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> thirdQuartileUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> completeUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> closeUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> skipUrls = new HashMap<String, List<String>>();

	HashMap<String, List<String>> clickThroughUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> clickTrackingUrls = new HashMap<String, List<String>>();
	HashMap<String, List<String>> customClickUrls = new HashMap<String, List<String>>();


	HashMap<String, HashMap<String, List<String>>> clickUrlsByType = new HashMap<String, HashMap<String, List<String>>>();

	/**
	 * Receives fetch requests, errors and the final result; the no-argument constructor leaves it
	 * null, and each reporting or finishing path dereferences it.
	 */
	private AdRequester responseListener;
	/**
	 * Raw text of every response parsed by this instance, wrapper ones included, in arrival order.
	 */
	private JSONArray xmlResponses=new JSONArray();
	private JSONObject responseJson=new JSONObject();
	private boolean isWrapper;

	public AdResponseParser(AdRequester requester) {
		xmlUtils = new VastXmlUtils();
		responseListener = requester;
	}

	public AdResponseParser() {
		xmlUtils = new VastXmlUtils();
	}

	/**
	 * Reads the whole stream first and records it, then parses it as a DOM; the branch taken
	 * decides whether this call ends with finishParsing, a wrapper fetch or an error.
	 */
	public final void parseResponse(InputStream contentStream) {
		Element adElement = null;
		String content = DeviceUtils.readStream(contentStream);
		xmlResponses.put(content);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			// Every external entity resolves to empty text, so a DOCTYPE reference never causes a
			// load.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// external entities are never loaded
					return new InputSource(new StringReader(""));
				}
			});

			Document document = builder.parse(new InputSource(new StringReader(content)));
			// Merging adjacent text nodes matters because VastXmlUtils picks its CDATA path by
			// child count.
			document.getDocumentElement().normalize();

			// Check noAd flag before wrapper tag
			NodeList adElements = document.getElementsByTagName(adTag);
			// Only the first Ad element is used; with none the response is treated as no ad and
			// still finished.
			if (adElements != null && adElements.getLength() > 0) {
				adElement = (Element) adElements.item(0);
			} else {
				noAd = true;
			}

			/**
			 * Check if noAd tag is set, if no then we check for wrapper, if
			 * wrapper is present then call fetchAd url to get the another
			 * response.Parse another response Check if another wrapper is
			 * present or no InLine to get the creatives
			 **/
			if (!noAd) {
				try {
					NodeList wrapperElements = adElement.getElementsByTagName(wrapperTag);
					if (wrapperElements.getLength() != 0) {
						isWrapper = true;
						wrapperCount = wrapperCount + 1;
						Element wrapperElement = (Element) wrapperElements.item(0);
						addImpressions(wrapperElement);
						addErrors(wrapperElement);
						addClickUrls(wrapperElement, videoClicksTag);
						addTrackingEvents(wrapperElement, trackingTag, eventAttr);
						// URLs from this wrapper are filed under the current depth before it is
						// raised, so a first wrapper's URLs land under "0" and the next response's
						// under "1".
						wrapperUri = xmlUtils.getTagValue(wrapperElement, vastAdTagUriTag);

						// fetch and parse next response to get the inLine
						depth++;

						// With a limit of 2, the first and second wrappers are followed and the
						// third ends parsing with the URLs gathered so far, without fetching its
						// VASTAdTagURI.
						if (!isWrapper || wrapperCount > maxWrapperDepth) {
							// if not a wrapper or max wrapper depth reached, we
							// don't parse the next response
							finishParsing();
						} else {
							// if a wrapper ad, then the depth till will be calculated based on max_wrapper_depth.
							responseListener.fetchAd(wrapperUri, this);
						}
					} else {
						isWrapper = false;
						Element linear;

						// check for inline node

						Element inlineElement = (Element) adElement.getElementsByTagName(inLineTag).item(0);

						// If the Ad has neither Wrapper nor InLine, inlineElement is null here and
						// the exception is reported below as NO_AD.
						addImpressions(inlineElement);
						addErrors(inlineElement);

						// creatives check
						NodeList creativesElements = inlineElement.getElementsByTagName(creativesTag);

						// Missing Creatives, Creative or Linear elements skip the duration and the
						// inline tracking and click URLs, but the ad is still finished.
						if (creativesElements != null && creativesElements.getLength() > 0) {
							Element creatives = (Element) creativesElements.item(0);

							NodeList creativeElements = creatives.getElementsByTagName(creativeTag);
							if (creativeElements != null && creativeElements.getLength() > 0) {
								// Get the first Linear element; a companion or non-linear Creative
								// before it has none
								NodeList linearElements = creatives.getElementsByTagName(linearTag);
								if (linearElements != null && linearElements.getLength() > 0) {
									linear = (Element) linearElements.item(0);
									// get duration param
									String length = xmlUtils.getTagValue(linear, durationTag);
									// Duration resets to 0 for each inline response and stays 0
									// when the Duration tag is blank or missing; "00:00:30" gives
									// 30000.
									durationMs = 0;
									if (!DeviceUtils.isBlank(length)) {
										durationMs = xmlUtils.parseDurationMs(length);
									}
									
									// Inline tracking and click URLs are read only when a Creative
									// has a Linear element.
									addTrackingEvents(inlineElement, trackingTag, eventAttr);
									addClickUrls(inlineElement, videoClicksTag);
								}
							}// Creative check
						}// Creatives check
						

						if (!isWrapper) {
							finishParsing();
						}
					}
				} catch (Exception e) {
					// Any runtime failure while walking the Ad, such as a missing element, ends
					// here as NO_AD without finishing.
					responseListener.notifyError(AdError.NO_AD);
				}
			} else {
				// A response without Ad still produces a result, flagged noAd in finishParsing.
				finishParsing();
			}

		} catch (ParserConfigurationException e) {
			AdLog.logMessage("RhythmAdResponseParser ParserConfigurationException  " + e);
			// Parser setup, malformed XML and read errors all map to AD_SERVER_ERROR.
			responseListener.notifyError(AdError.AD_SERVER_ERROR);
		} catch (SAXException e) {
			responseListener.notifyError(AdError.AD_SERVER_ERROR);
			AdLog.logMessage("RhythmAdResponseParser SAXException  " + e);
		} catch (IOException e) {
			responseListener.notifyError(AdError.AD_SERVER_ERROR);
			AdLog.logMessage("RhythmAdResponseParserIOException " + e);
		}
	}

	/**
	 * Wraps all raw responses as {"xmlResponseArray":[...]} and stores that JSON text on the
	 * MediaResponse.
	 */
	private void storeXmlResponse() {
		try {
			responseJson.put("xmlResponseArray", xmlResponses);
			mediaResponse.xmlResponse=responseJson.toString();
		} catch (JSONException e) {
			responseListener.notifyError(AdError.NO_AD);
		}
	}

	/**
	 * Takes only the first element named tagName under element, then the first ClickThrough,
	 * ClickTracking and CustomClick inside it; blank values are skipped and the rest are filed
	 * under the current depth.
	 */
	private void addClickUrls(Element element, String tagName) {
		
		NodeList clickElements = element.getElementsByTagName(tagName);
		if (clickElements != null && clickElements.getLength() > 0) {
			String clickUrl = null;
			Element videoClicksElement = (Element) clickElements.item(0);
			clickUrl = xmlUtils.getTagValue(videoClicksElement, clickThroughTag);
			if (clickUrl != null && !clickUrl.trim().isEmpty()) {
				addUrl(clickThroughUrls, clickUrl);
			}
			
			clickUrl = xmlUtils.getTagValue(videoClicksElement, "ClickTracking");
			if (clickUrl != null && !clickUrl.trim().isEmpty()) {
				addUrl(clickTrackingUrls, clickUrl);
			}
			
			clickUrl = xmlUtils.getTagValue(videoClicksElement, customClickTag);
			if (clickUrl != null && !clickUrl.trim().isEmpty()) {
				addUrl(customClickUrls, clickUrl);
			}
		}
	}
	
	/**
	 * The maps handed to the session are this parser's own objects, and the ClickTracking map
	 * appears in both trackingUrls and clickUrls.
	 */
	private void finishParsing() {
		videoSession = new VideoSession(mediaId, mediaType, durationMs);
		
		if (videoSession != null) {
			trackingUrlsByEvent.put("start", startUrls);
			trackingUrlsByEvent.put("pause", pauseUrls);
			trackingUrlsByEvent.put("resume", resumeUrls);
			trackingUrlsByEvent.put("firstQuartile", firstQuartileUrls);
			trackingUrlsByEvent.put("midpoint", midpointUrls);
			trackingUrlsByEvent.put("thirdQuartile", thirdQuartileUrls);
			trackingUrlsByEvent.put("complete", completeUrls);
			trackingUrlsByEvent.put("creativeView", creativeViewUrls);
			trackingUrlsByEvent.put("close", closeUrls);
			trackingUrlsByEvent.put("skip", skipUrls);
			trackingUrlsByEvent.put("Impression", impressionUrls);
			trackingUrlsByEvent.put(VideoSession.completionEventKey, rhythmCompletionUrls);
			trackingUrlsByEvent.put("ClickTracking", clickTrackingUrls);
			trackingUrlsByEvent.put("Error", errorUrls);
			
			videoSession.trackingUrls = trackingUrlsByEvent;
			
			clickUrlsByType.put(VideoSession.clickThroughKey, clickThroughUrls);
			clickUrlsByType.put("ClickTracking",clickTrackingUrls);
			clickUrlsByType.put(VideoSession.customClickKey, customClickUrls);
			videoSession.clickUrls=clickUrlsByType;
			videoSession.extraParams = extraParams;
			// The session is added even for a no-ad response; totalDuration sums the durations of
			// all sessions added to this MediaResponse.
			mediaResponse.mediaList.add(videoSession);
			mediaResponse.totalDuration += videoSession.duration;

		}

		if (noAd) {
			mediaResponse.noAd = true;
		}
		// The raw responses are stored before onAdLoaded so the listener already sees xmlResponse.
		storeXmlResponse();
		responseListener.listener.onAdLoaded(mediaResponse);
	}

	/**
	 * Collects every Impression value under element, and sets isRhythmAd from the first
	 * Impression's id attribute only; the flag is reset on each call, so it reflects the latest
	 * response.
	 */
	private void addImpressions(Element element) {
		ArrayList<String> impressionElements = xmlUtils.getTagValues(element, "Impression");
		isRhythmAd = false;

		NodeList impressionNodeList = element.getElementsByTagName("Impression");
		Element impressionElement = null;

		if (impressionNodeList != null && impressionNodeList.getLength() > 0) {
			impressionElement = (Element) impressionNodeList.item(0);
		}

		if (impressionElement != null) {
			impressionId = impressionElement.getAttribute(idAttr);
			// getAttribute gives an empty string when id is absent, so the length check leaves
			// isRhythmAd false; the match ignores case, so "rhythm" also counts.
			if (impressionId != null && impressionId.length() > 0
					&& (impressionId.equalsIgnoreCase(rhythmId) || impressionId.equalsIgnoreCase(newMediaId))) {
				isRhythmAd = true;
			}
		}

		if (impressionElements.size() > 0) {
			for (String url : impressionElements) {
				addTrackingUrl("Impression", url);
			}
		}
	}

	/**
	 * Every Error value anywhere under element is filed under the current depth.
	 */
	private void addErrors(Element element) {
		ArrayList<String> errorElements = xmlUtils.getTagValues(element, "Error");

		if (errorElements.size() > 0) {
			for (String url : errorElements) {
				addTrackingUrl("Error", url);

			}
		}
	}

	/**
	 * Reads only the first TrackingEvents under element, then every tag element inside it; the
	 * attribute names the event.
	 */
	private void addTrackingEvents(Element element, String tag, String attribute) {

		NodeList trackingEventsElements = element.getElementsByTagName(trackingEventsTag);
		if (trackingEventsElements != null && trackingEventsElements.getLength() > 0) {
			Element trackingEventsElement = (Element) trackingEventsElements.item(0);

			NodeList trackingElements = trackingEventsElement.getElementsByTagName(tag);

			if (trackingElements != null && trackingElements.getLength() > 0) {
				for (int i = 0; i < trackingElements.getLength(); i++) {
					Element trackingElement = (Element) trackingElements.item(i);
					String url = "";
					// More than one child means text around a CDATA section, so only the CDATA
					// text is used; otherwise the whole text content, trimmed later in addUrl.
					if (trackingElement.getChildNodes().getLength() > 1) {
						url = xmlUtils.getCdataText(trackingElement);
					} else {
						url = trackingElement.getTextContent();
					}
					// A missing event attribute gives an empty name, which addTrackingUrl drops.
					String event = trackingElement.getAttribute(attribute);
					addTrackingUrl(event, url);
				}
			}
		}
	}

	
	
	/**
	 * Keys are the depth as a string, e.g. depth 1 gives "1"; the URL is trimmed before storing.
	 */
	private void addUrl(HashMap<String, List<String>> map, String url) {

		// urls are grouped by the wrapper depth they were found at
		if (!map.containsKey(String.valueOf(depth))) {
			map.put(String.valueOf(depth), new ArrayList<String>());
		}
		map.get(String.valueOf(depth)).add(url.trim());
	}

	/**
	 * Empty or null URLs and event names not listed here are dropped; only Impression is matched
	 * ignoring case. A whitespace-only URL passes the check and is stored as an empty string.
	 */
	private void addTrackingUrl(String event, String url) {
		
		if (url != null && url.length() > 0) {

			if (event.equalsIgnoreCase("Impression")) {
				addUrl(impressionUrls, url);
			} else if (event.equals("Error")) {
				addUrl(errorUrls, url);
			} else if (event.equals("start")) {
				addUrl(startUrls, url);
			} else if (event.equals("pause")) {
				addUrl(pauseUrls, url);
			} else if (event.equals("resume")) {
				addUrl(resumeUrls, url);
			} else if (event.equals("firstQuartile")) {
				addUrl(firstQuartileUrls, url);
			} else if (event.equals("midpoint")) {
				addUrl(midpointUrls, url);
			} else if (event.equals("thirdQuartile")) {
				addUrl(thirdQuartileUrls, url);
			} else if (event.equals("complete")) {
				addUrl(completeUrls, url);
			} else if (event.equals("creativeView")) {
				addUrl(creativeViewUrls, url);
			} else if (event.equals("close")) {
				addUrl(closeUrls, url);
			} else if (event.equals("skip")) {
				addUrl(skipUrls, url);
			}
		}
	}

	@Override
	public final void onAdError(AdError error) {
		responseListener.notifyError(error);
	}

	@Override
	public final void onAdLoaded(MediaResponse response) {
		// Nothing todo here
	}
}
