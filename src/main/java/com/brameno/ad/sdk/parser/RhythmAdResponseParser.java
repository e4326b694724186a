/*
 * Turns a VAST-style XML ad response into a VideoAdSession, or reports why there is no ad. parse
 * reads the stream, optionally validates it through the BrameNoAd, builds a DOM and passes it to
 * parseRootAdTag. That method picks the inline or the wrapper path. Both paths collect impression,
 * error, tracking and click URLs into per-event maps keyed by wrapper depth, and setVideoSession
 * bundles them into an AdMedia and hands the session to the server API's listener. Failures go
 * both to reportAdResponse as an "InvalidAdResponse" tracking event and to dataNotLoaded with a
 * NoAdReason and key/value details.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds parse state across calls on one instance: the depth counters, the URL maps and the session
 * all accumulate, so each ad chain needs a fresh parser.
 */
public final class RhythmAdResponseParser implements RhythmAdServerInterface {
	
	private final String LOG_MESSAGE_CLASS = "RhythmAdResponseParser";
	private AdMedia adMedia;
	/**
	 * One session per parser; each setVideoSession call appends an AdMedia to it and adds that
	 * media's duration to its total.
	 */
	private VideoAdSession videoSession = new VideoAdSession();
	private RhythmAdResponseParserHelper rhythmAdResponseParserHelper = null;
	private final String TAG_AD = "Ad";
	private final String TAG_WRAPPER = "Wrapper";
	private final String VAST_AD_TAG_URI_NODE = "VASTAdTagURI";
	private final String TAG_CREATIVES = "Creatives";
	private final String TAG_CREATIVE = "Creative";
	private final String TAG_LINEAR = "Linear";
	private final String TAG_TRACKING_EVENTS = "TrackingEvents";
	private final String TAG_TRACKING = "Tracking";
	private final String TAG_INLINE = "InLine";
	private final String TAG_VIDEO_CLICKS = "VideoClicks";
	private final String TAG_DURATION = "Duration";
	private final String TAG_CLICK_THRU = "ClickThrough";
	private final String TAG_CUSTOM_CLICK = "CustomClick";
	private final String TAG_ATTR_ID = "id";
	private final String TAG_ATTR_EVENT = "event";
	private String impressionId;
	private String vastAdTagURI;
	private String adTitle;
	private String mediaFileUrl;
	private boolean noAd=false;
	private HashMap<String, HashMap<String, String>> adDetails = new HashMap<String, HashMap<String, String>>();
	private final String RHYTHM = "Rhythm";
	private final String RHYTHM_NEWMEDIA = "Rhythm NewMedia";
		/**
		 * Number of Wrapper elements handled so far; its string form is the key under which
		 * setTrackingUrl files every URL, so wrapper URLs and inline URLs stay apart.
		 */
		private int depth =0;
		/**
		 * Limit on how many wrappers are followed, copied from the request parameters in the
		 * constructor.
		 */
		private int wrapperDepth =0;
		/**
		 * Counts parseWrapperTag calls with a non-null node list; compared with wrapperDepth to
		 * decide whether to follow the next VASTAdTagURI.
		 */
		private int xmlWrapper=0;
		private boolean isRhythm=false;
		/**
		 * Set by parseRootAdTag just before it dispatches: false for an InLine response, true for
		 * a Wrapper response.
		 */
		private boolean isWrapperLevel;
		/**
		 * Linear duration as converted by the helper; reset to 0 on each inline parse and passed
		 * into the AdMedia.
		 */
		private int duration;
		private RhythmAdServerAPI rhythmAdServerAPI;
		
		/**
		 * Impression URLs by depth key; setVideoSession exposes this map under "Impression".
		 */
		private HashMap<String, List<String>> rhythmAckUrl = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> errorAckUrls = new HashMap<String, List<String>>();
		
		/*Touch URLS*/
		private HashMap<String, List<String>> rhythmCompletionUrl = new HashMap<String, List<String>>();
		/**
		 * Event name to depth-keyed URL lists; built in setVideoSession from the per-event maps
		 * below.
		 */
		private HashMap<String, HashMap<String, List<String>>> alltrackingUrls = new HashMap<String, HashMap<String, List<String>>>();
		private HashMap<String, List<String>> creativeViewTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> startTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> pauseTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> resumeTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> firstQuartileTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> midpointTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> thirdQuartileTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> completeTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> closeTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> skipTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> clickThroughUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> clickTrackingUrls = new HashMap<String, List<String>>();
		private HashMap<String, List<String>> customClickUrls = new HashMap<String, List<String>>();
		/**
		 * Click type to depth-keyed URL lists; the "ClickTracking" entry is the same map object
		 * that alltrackingUrls holds.
		 */
		private HashMap<String, HashMap<String, List<String>>> allvideoClicks 
		= new HashMap<String, HashMap<String, List<String>>>();

		/**
		 * These listener methods do nothing; the parser passes itself as the listener when it
		 * follows a wrapper URI in parseWrapperTag.
		 */
		@Override
		public final void videoSessionLoaded(VideoAdSession adMediaSession) {
		}

		@Override
		public final void dataNotLoaded(NoAdReason reason, String[] extraInfo) {

		}

		@Override
		public final void logMessage(String logMessage) {

		}

		/**
		 * Reads rhythmAdParameters from the argument straight away, so a null API throws here even
		 * though later methods check it for null.
		 */
		public RhythmAdResponseParser(RhythmAdServerAPI rhythmAdServerAPI) {
			rhythmAdResponseParserHelper = new RhythmAdResponseParserHelper(
				rhythmAdServerAPI);
			wrapperDepth=rhythmAdServerAPI.rhythmAdParameters.wrapperLevels;
			this.rhythmAdServerAPI=rhythmAdServerAPI;
		}
		
		/**
		 * Parses the xml ad response and handles it as an inline or a wrapper response.
		 * @param is stream holding the ad response
		 * @param adRequestUrl url the response was loaded from
		 */
		public final void parse(InputStream is, String adRequestUrl) {
			// A null stream returns quietly: no callback fires and noAd keeps its previous value.
			if(is == null)
				{
					return;
				}
			// The helper reads the whole stream into a string; only a non-null result is trimmed.
			String adResponse = Util.convertStreamToString(is);
			if(!Util.isNull(adResponse))
				{
					adResponse = adResponse.trim();
				}
			BrameNoAd parent = null;
			if((rhythmAdServerAPI != null) && (null != rhythmAdServerAPI.rhythmAdParameters))
				{
					if(null != rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd)
						parent = rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
				}
			if(parent != null)
				{	
					// With a BrameNoAd present, an empty body counts as "no ad" (NO_AD), not as an
					// invalid response.
					if(Util.isNull(adResponse))
						{
							if(rhythmAdServerAPI != null)
								{
									rhythmAdServerAPI.dataNotLoaded(NoAdReason.NO_AD,new String[]{"Reason","Empty response","URL",adRequestUrl,"Function","parse"});
								}
							this.noAd = true;
							return;
						}
		
					// The validator's output replaces the raw response for all later steps; an
					// empty result is treated as INVALID_AD_RESPONSE.
					String validatedResponse = parent.validateServerIO("adresponse",adResponse);
					if(Util.isNull(validatedResponse))
						{
							reportAdResponse("InvalidAdResponse",adResponse);
							if(rhythmAdServerAPI != null)
								{
									rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","validateServerIO returned an empty string","URL",adRequestUrl,"Function","parse"});
								}
							this.noAd = true;
							return;
						}
					adResponse = validatedResponse;
				}
			// Without a BrameNoAd no validation runs above, so this is where a null or blank
			// response is rejected in that case.
			if(Util.isNull(adResponse)||Util.isNull(adResponse.trim()))
				{
					adResponse="";
					reportAdResponse("InvalidAdResponse",adResponse);
					if(rhythmAdServerAPI != null)
						{
							rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","response was empty","URL",adRequestUrl,"Function","parse"});
						}
					this.noAd = true;
					return;
				}
			// External general and parameter entities are switched off before the builder is made;
			// a parser that lacks these features still goes on parsing, without them.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// the platform parser does not support these features
			}
			Document doc;
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource inputSource = new InputSource(new StringReader(adResponse));
				// Parses from the in-memory string, not from the original stream, which has
				// already been consumed.
				doc = db.parse(inputSource);
				if (doc != null)
				{
					if(null != doc.getDocumentElement())
					{
						doc.getDocumentElement().normalize();
						// normalize() merges adjacent text nodes, so text read later through
						// getFirstChild().getNodeValue() is not split into pieces.
						parseRootAdTag(doc,adResponse,adRequestUrl);
					}
					else
					{
						reportAdResponse("InvalidAdResponse",adResponse);
						if(rhythmAdServerAPI != null)
							{
								rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","db.parse returned null","URL",adRequestUrl,"Function","parse"});
							}
						
					}
				}
				else
					{
						reportAdResponse("InvalidAdResponse",adResponse);
						if(rhythmAdServerAPI != null)
							{
								rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","db.parse returned null","URL",adRequestUrl,"Function","parse"});
							}
		
					}
			} catch (ParserConfigurationException e) {
				// Configuration and SAX parse errors are reported as INVALID_AD_RESPONSE, while
				// IOException and any other exception are reported as AD_SERVER_ERROR; only some
				// branches also pass the exception to reportException.
				if(parent != null)
					parent.reportException(e);
				reportAdResponse("InvalidAdResponse",adResponse);
				RLog.e("RhythmAdResponseParser ParserConfigurationException  "
						+ e);
				if(rhythmAdServerAPI != null)
					{
						rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Function","parse","Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"URL",adRequestUrl});
					}
			} catch (SAXException e) {
				reportAdResponse("InvalidAdResponse",adResponse);
				if(rhythmAdServerAPI != null)
					{
						rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Function","parse","Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"URL",adRequestUrl});
					}
				RLog.e("RhythmAdResponseParser SAXException  " + e);
			} catch (IOException e) {
				if(rhythmAdServerAPI != null)
					{
						rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_SERVER_ERROR,new String[]{"Function","parse","Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"URL",adRequestUrl});
					}
				RLog.e("RhythmAdResponseParserIOException " + e);
				reportAdResponse("InvalidAdResponse",adResponse);
				if(parent != null)
					parent.reportException(e);
			} catch (Exception e) {
				if(rhythmAdServerAPI != null)
					{
						rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_SERVER_ERROR,new String[]{"Function","parse","Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"URL",adRequestUrl});
					}
				RLog.e("RhythmAdResponseParserException " + e);
				reportAdResponse("InvalidAdResponse",adResponse);
				if(parent != null)
					parent.reportException(e);
			}
	
		}
		
		/**
		 * this is a core function for parsing the response
		 * based on inline or wrapper response this will take appropriate action.
		 * 
		 * @param doc, adResponse, adRequestUrl
		 * @throws Nothing
		 */
		private void parseRootAdTag(Document doc, String adResponse, String adRequestUrl) {
			RLog.d("============ parseRootAdTag ===================");
			BrameNoAd parent = null;
			if((rhythmAdServerAPI != null) && (null != rhythmAdServerAPI.rhythmAdParameters))
				{
					if(null != rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd)
						parent = rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
				}
			NodeList responseNode;
			Element root = null;
			try {
				// getElementsByTagName searches the whole document, so an Ad element nested
				// anywhere counts; only the first match is used below.
				responseNode = doc.getElementsByTagName(TAG_AD);
			} catch (Exception e) {
				if(parent != null)
					parent.reportException(e);
				reportAdResponse("InvalidAdResponse",adResponse);
				if(rhythmAdServerAPI != null)
					{
						rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"URL",adRequestUrl,"Function","parseRootAdTag"});
					}
				return;
			}
			// noAd is reset to false whenever an Ad is found, so a parser reused after an empty
			// response can still build a session.
			if (responseNode != null && responseNode.getLength() > 0) {
				this.noAd = false;
				root = (Element) responseNode.item(0);
			}else {
				this.noAd = true;
			}
			RLog.d("============ noAd ===================" + this.noAd);
			if(!this.noAd)
				{
					try {
						if (root != null) {
							// Both lookups cover every descendant of the Ad. InLine wins when both
							// kinds are present, so an Ad holding both is treated as inline.
							NodeList wrapperNodes = root.getElementsByTagName(TAG_WRAPPER);
							NodeList linearNode = root.getElementsByTagName(TAG_INLINE);
							if (linearNode.getLength() > 0) {
								this.isWrapperLevel = false;
								parseInlineTags(root,adResponse);
							} else {
								if(wrapperNodes.getLength() > 0) {
									this.isWrapperLevel = true;
									parseWrapperTag(wrapperNodes,adResponse);
								}
								else{
									// An Ad with neither InLine nor Wrapper is invalid, not an
									// empty ad.
									reportAdResponse("InvalidAdResponse",adResponse);
									if(rhythmAdServerAPI != null)
										{
											rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","No InLine or Wrapper nodes","URL",adRequestUrl,"Function","parseRootAdTag"});
										}
								}
							}
						}
					} catch (Exception e) {
						if(parent != null)
							parent.reportException(e);
						try
						{
							// Here the invalid-response event fires only if the document has child
							// nodes; dataNotLoaded below is called either way.
							if(doc.hasChildNodes())
								reportAdResponse("InvalidAdResponse",adResponse);
						}
						catch(Exception ee){
							if(parent != null)
								parent.reportException(ee);
							reportAdResponse("InvalidAdResponse",adResponse);
						}
						if(rhythmAdServerAPI != null)
							{
								rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"URL",adRequestUrl,"Function","parseRootAdTag"});
							}
					}
				}
			else 
			{
				// Guards against sending a second dataNotLoaded after the checks below have
				// already reported INVALID_AD_RESPONSE.
				boolean reported = false;
				try
				{
					// Example: "<VAST/>" has a childless first child and ends as NO_AD, while
					// "<VAST><Foo/></VAST>" has children but no Ad and is reported as
					// INVALID_AD_RESPONSE.
					if(!doc.hasChildNodes()||doc.getFirstChild().hasChildNodes())
					{
						reported = true;
						reportAdResponse("InvalidAdResponse",adResponse);
						if(rhythmAdServerAPI != null)
							{
								rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","doc or firstChild have no child nodes","URL",adRequestUrl,"Function","parseRootAdTag"});
							}
					}
				}
				catch(Exception e)
				{
					reported = true;
					if(parent != null)
						parent.reportException(e);
					reportAdResponse("InvalidAdResponse",adResponse);
					if(rhythmAdServerAPI != null)
						{
							rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"URL",adRequestUrl,"Function","parseRootAdTag"});
						}
				}
				// Reached only when the document has a first child with no children of its own,
				// which is how an empty ad is told apart from malformed content.
				if(!reported && rhythmAdServerAPI != null)
					{
						rhythmAdServerAPI.dataNotLoaded(NoAdReason.NO_AD,new String[]{"Reason","NO_AD","URL",adRequestUrl,"Function","parseRootAdTag"});
					}
			}
		}

		/**
		 * this function is called when we receive an inline response,
		 * it parses the inline tag and builds the video session.
		 * 
		 * @param root, adResponse
		 * @throws Nothing
		 */
		private void parseInlineTags(Element root,String adResponse) {
			if(root == null) {
				return;
			}
			NodeList inlineNodes = root.getElementsByTagName(TAG_INLINE);
			if(inlineNodes == null) {
				return;
			}
			// Only the first InLine under the Ad is used; an empty list yields null from item(0),
			// and the method then does nothing.
			Element inlineElement = (Element) inlineNodes.item(0);
			if(inlineElement != null) {
				// Impressions, errors and creatives are collected before the "AdResponse" event
				// fires and before the session is built, so the AdMedia already holds every URL.
				parseImpressionNode(inlineElement);
				parseErrorTag(inlineElement);
				parseCreatives(inlineElement, TAG_CREATIVES);
				reportAdResponse("AdResponse",adResponse);
				RLog.d("=================isWrapperLevel ===" + this.isWrapperLevel);
				// parseRootAdTag sets isWrapperLevel to false just before calling here, so that
				// path always builds the session.
				if(!this.isWrapperLevel)
				{
					setVideoSession(adResponse);
				}
			}
		}

		/**
		 * Reads the duration, tracking events and video clicks of the
		 * first linear creative of an inline tag.
		 * 
		 * @param inlineElement, tagName
		 * @throws Nothing
		 */
		private void parseCreatives(Element inlineElement,String tagName) {
			if(inlineElement == null) {
				return;
			}
			// getElementsByTagName searches descendants, so this finds Creatives at any depth
			// below InLine and takes the first one.
			NodeList creativesNodes = inlineElement.getElementsByTagName(tagName);
			if(creativesNodes == null || creativesNodes.getLength() <= 0) {
				return;
			}
			NodeList creativeNodes = ((Element) creativesNodes.item(0)).getElementsByTagName(TAG_CREATIVE);
			if(creativeNodes == null || creativeNodes.getLength() <= 0) {
				return;
			}
			Element creativeElement = (Element) creativeNodes.item(0);
			if(creativeElement == null) {
				return;
			}
			// The first Linear of any Creative: a companion or non-linear Creative before it has none
			NodeList linearNodes = ((Element) creativesNodes.item(0)).getElementsByTagName(TAG_LINEAR);
			if(linearNodes == null || linearNodes.getLength() <= 0) {
				return;
			}
			Element linearElement = (Element) linearNodes.item(0);
			// Only the first Creatives and the first Linear in it are read. The duration falls back
			// to 0 when the Duration text is empty.
			String durationText = rhythmAdResponseParserHelper.getTextValue(linearElement, TAG_DURATION);
			// Reset before the text is checked, so a missing Duration gives 0 rather than the
			// value from an earlier parse.
			duration = 0;
			if(!Util.isNull(durationText)) {
				duration = rhythmAdResponseParserHelper.convertDuration(durationText);
			}
			// Tracking events and video clicks are searched across the whole InLine element, not
			// only inside the chosen Linear, and the first TrackingEvents and VideoClicks found
			// there are used.
			getTrackingEvents(inlineElement,TAG_TRACKING,TAG_ATTR_EVENT);
			getVideoClicks(inlineElement, TAG_VIDEO_CLICKS);
		}
		
		/**
		 * this function is called when we receive wrapper response
		 * based on wrapper response this function refers to next 
		 * url and will parse it.
		 * 
		 * @param wrapperNodes, adResponse
		 * @throws Nothing
		 */
		private void parseWrapperTag(NodeList wrapperNodes,String adResponse) {
				Element wrapperElement = null;
				if(wrapperNodes != null) {
					// Counted before the element is checked, so even a list whose first item is
					// null uses up one follow.
					xmlWrapper++;
					wrapperElement = (Element) wrapperNodes.item(0);
					if(wrapperElement != null) {
							// URLs are collected before depth is increased below, so the first
							// wrapper's URLs are filed under key "0" and the next level's under
							// "1".
							parseImpressionNode(wrapperElement);
							parseErrorTag(wrapperElement);
							getVideoClicks(wrapperElement, this.TAG_VIDEO_CLICKS);
							getTrackingEvents(wrapperElement,this.TAG_TRACKING,this.TAG_ATTR_EVENT);
							/*Fire Recieved VastWrapper event*/
							reportAdResponse("VastWrapper",adResponse);
							vastAdTagURI = rhythmAdResponseParserHelper.getTextValue(
									wrapperElement, this.VAST_AD_TAG_URI_NODE);
							if(!Util.isNull(vastAdTagURI)) {
								vastAdTagURI = vastAdTagURI.replace(" ", "%20");
							}
							depth++;
							RLog.d("=============================depth=" + depth);
							RLog.d("=============================WrapperDepth=" + wrapperDepth);
							// Going past the limit is only logged here; whether the next URI is
							// followed depends on xmlWrapper in the following check.
							if(depth > wrapperDepth)
								{
									RLog.d("Marking Invalid due to depth issue WrapperDepth=");
								}
							// isWrapperLevel is true on this path, so the decision rests on
							// xmlWrapper: with wrapperLevels = 2 the first and second wrappers
							// follow their URI, and the third builds a session from the wrapper
							// response itself.
							if(isWrapperLevel && xmlWrapper<=wrapperDepth) {
								if(rhythmAdServerAPI != null)
									{
										rhythmAdServerAPI.directLoadUrl(vastAdTagURI,this);
									}
							}else{
								RLog.d(" ==================XMl response length=================" + adResponse.length());
								// A session built here holds the wrapper-level URLs but no inline
								// creative, so its duration is whatever the duration field already
								// holds.
								setVideoSession(adResponse);
							}	
					}
				}
			}
			
		/**
		 * Wraps the vast response in a json array and sets it on the video session
		 * @param vastResponse  This string contains the complete vast response
		 */
		private void setVastXmlString(String vastResponse){
			JSONArray xmlResponseArray;
			try {
					// Produces {"xmlResponseArray":["<full response>"]}, so the session keeps the
					// raw XML as a single JSON string element.
					xmlResponseArray = new JSONArray();
					JSONObject xmlResponse = new JSONObject();
					xmlResponseArray.put(vastResponse);
					xmlResponse.put("xmlResponseArray", xmlResponseArray);
					videoSession.vastMediaFileJsonString = xmlResponse.toString();
					RLog.d(" ============= xmlResponseArray length============ "+xmlResponseArray.length());
					RLog.d(" ============= xmlResponse to string============ "+videoSession.vastMediaFileJsonString);
				} 
				catch (JSONException e) {
					reportAdResponse("InvalidAdResponse",vastResponse);
					if(rhythmAdServerAPI != null)
						{
							rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE,new String[]{"Reason","Exception","Exception",e.getClass().getName(),"ExceptionMessage",e.getMessage(),"Function","setVastXmlString","InvalidAdResponse",vastResponse});
						}
					if((rhythmAdServerAPI != null) && (null != rhythmAdServerAPI.rhythmAdParameters))
						{
							if(null != rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd)
								rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException(e);
						}
				}
			
		}

		/**
		 * get the video clicks from the response
		 * @param wrapperElement
		 * @param tagName
		 */
		private void getVideoClicks(Element wrapperElement, String tagName) {

			if (wrapperElement != null) {
				Element videoClickElement = null;
				NodeList ListvideoClicks = wrapperElement
						.getElementsByTagName(tagName);
				if (ListvideoClicks == null || ListvideoClicks.getLength() <= 0) {
					return;
				}
				// Only the first VideoClicks element is read; each of the three click kinds gets
				// the helper's single text value from it.
				videoClickElement = (Element) ListvideoClicks.item(0);
				String videoClick = null;
				if (videoClickElement != null) {
					videoClick = rhythmAdResponseParserHelper.getTextValue(
							videoClickElement, TAG_CLICK_THRU);
					// Null or whitespace-only values are skipped, so blank click tags add no
					// entry.
					if (videoClick != null && !"".equals(videoClick.trim())) {
						setTrackingUrl(clickThroughUrls, videoClick);
					}
					videoClick = rhythmAdResponseParserHelper.getTextValue(
							videoClickElement, "ClickTracking");
					if (videoClick != null && !"".equals(videoClick.trim())) {
						setTrackingUrl(clickTrackingUrls, videoClick);
					}
					videoClick = rhythmAdResponseParserHelper.getTextValue(
							videoClickElement, TAG_CUSTOM_CLICK);
					if (videoClick != null && !"".equals(videoClick.trim()))
						setTrackingUrl(customClickUrls, videoClick);
				}

			}
		}

		/**
		 * This function sets all tracking urls in AdMedia class and videosession class
		 * @param vastResponse the complete vast response
		 */
		
		private void setVideoSession(String vastResponse) {
			if (rhythmAdServerAPI != null) {
				// A new AdMedia is made on every call; mediaFileUrl and adTitle are passed as they
				// currently stand.
				adMedia = new AdMedia(mediaFileUrl, adTitle,duration);
				RLog.d("==============================VideoSession Admedia => " + adMedia);
				if (adMedia != null) {
					// The tracking table is rebuilt under fixed event names, and each name points
					// at the live per-event map rather than a snapshot.
					alltrackingUrls.put("start", startTrackingUrls);
					alltrackingUrls.put("pause", pauseTrackingUrls);
					alltrackingUrls.put("resume", resumeTrackingUrls);
					alltrackingUrls.put("firstQuartile", firstQuartileTrackingUrls);
					alltrackingUrls.put("midpoint", midpointTrackingUrls);
					alltrackingUrls.put("thirdQuartile", thirdQuartileTrackingUrls);
					alltrackingUrls.put("complete", completeTrackingUrls);
					alltrackingUrls.put("creativeView", creativeViewTrackingUrls);
					alltrackingUrls.put("close", closeTrackingUrls);
					alltrackingUrls.put("skip", skipTrackingUrls);
					alltrackingUrls.put("Impression", rhythmAckUrl);
					alltrackingUrls.put(AdMedia.RHYTHM_COMPLETION,
							rhythmCompletionUrl);
					alltrackingUrls.put("ClickTracking", clickTrackingUrls);
					alltrackingUrls.put("Error", errorAckUrls);
					RLog.d(">>>>>>>>>>>> all trackingUrl="
							+ alltrackingUrls.toString());
					// The AdMedia receives the parser's own map objects, so URLs added later by
					// this parser also show up in media already handed out.
					adMedia.alltrackingUrlTable = alltrackingUrls;
					allvideoClicks.put(AdMedia.VIDEO_CLICK_THROUGH, clickThroughUrls);
					allvideoClicks.put("ClickTracking", clickTrackingUrls);
					allvideoClicks.put(AdMedia.VIDEO_CUSTOM_CLICK, customClickUrls);
					adMedia.allVideoClicksTable = allvideoClicks;
					adMedia.adDetails = adDetails;
					// Each call appends one media item and adds its duration; two sessions built
					// by one parser give the session the sum of both durations.
					videoSession.mediaList.add(adMedia);
					videoSession.duration += adMedia.duration;
				}
				videoSession.noAd = noAd;
				RLog.d("==============================VideoSessionSummary => ");
				RLog.d("markedNoAd:"+ noAd);
				RLog.d("NoAd=:"+videoSession.noAd);
				RLog.d("isDirect:"+videoSession.directRequest);
				RLog.d("==============================VideoSessionSummary => ");
				// The XML is attached before the listener is notified, so the listener sees
				// vastMediaFileJsonString already filled in.
				setVastXmlString(vastResponse);
				// The listener here is the API's rhythmAdServerInterface field, which may differ
				// from this parser even though the parser implements the same interface.
				if(rhythmAdServerAPI.rhythmAdServerInterface != null)
					rhythmAdServerAPI.rhythmAdServerInterface.videoSessionLoaded(videoSession);
			}

	}

		/**
		 * This function fetches impression nodes and all feeback urls from impression tag. 
		 * @param nodeElement inline or wrapper element
		 * @throws Nothing
		 */
		private void parseImpressionNode(Element nodeElement) {
			Element impressionNode = null;
			if (nodeElement != null) {
				// Collects the text of every Impression in the subtree; the id check below looks
				// only at the first Impression element.
				ArrayList<String> impressionUrls = rhythmAdResponseParserHelper.getTextValues(nodeElement,"Impression");
				// Reset on every call, so the flag reflects only the latest element parsed.
				isRhythm = false;
				NodeList ListImpressionNode = nodeElement.getElementsByTagName("Impression");
				
				if(ListImpressionNode != null && ListImpressionNode.getLength() > 0) {
					impressionNode = (Element) ListImpressionNode.item(0);
					if (impressionNode != null) {
						impressionId = impressionNode.getAttribute(TAG_ATTR_ID);
						if(null != impressionId && impressionId.length() > 0){
							// Case-insensitive match against either RHYTHM or RHYTHM_NEWMEDIA, so
							// an id of "rhythm" also sets the flag.
							if(impressionId.equalsIgnoreCase(RHYTHM) || impressionId.equalsIgnoreCase(RHYTHM_NEWMEDIA)) 
								isRhythm = true;
						}
					}
				}
				
				// Each non-empty impression URL is filed under the current depth through
				// assignToList.
				if (impressionUrls.size() > 0) {
					for (String impression : impressionUrls)
					{
						String impressionUrl = impression;
						if(!Util.isNull(impressionUrl))
						{
							RLog.d("=============================ImpressionsURL"+ impressionUrl);
							assignToList("Impression", impressionUrl);
						}
					}
				}
			}
	}

		/**
		 * This function fetches error tag from response
		 * @param nodeElement
		 * @return void
		 */
		private void parseErrorTag(Element nodeElement) {
			ArrayList<String> errorUrls = null;
			if (nodeElement != null) {
				errorUrls = rhythmAdResponseParserHelper.getTextValues(nodeElement,"Error");
				if(errorUrls.size() > 0) {
					for (String error : errorUrls) {
						String errorUrl = error;
						if(!Util.isNull(errorUrl)) {
							RLog.d("=============================errorUrls" + errorUrls);
							// The literal "[ERRORCODE]" placeholder is replaced with 900 before
							// the URL is stored; URLs without the placeholder are stored
							// unchanged.
							assignToList("Error", errorUrl.replace("[ERRORCODE]", "900"));
						}
					}
				}
			}
		}

		/**
		 * This function fetches tracking event from response
		 * @param wrapperElement, tagName, attribute
		 * @return void
		 */

		private void getTrackingEvents(Element wrapperElement, String tagName,String attribute) {

			if (wrapperElement != null) {
				Element trackingEventsElement;
				// Only the first TrackingEvents found anywhere in the subtree is read; for a
				// wrapper this can lie inside a nested creative.
				NodeList trackingNode = wrapperElement
						.getElementsByTagName(TAG_TRACKING_EVENTS);
				if (trackingNode == null || trackingNode.getLength() <= 0) {
					return;
				}
				trackingEventsElement = (Element) trackingNode.item(0);
				int childCount;
				Element trackingElement;
				Node child;
				NodeList trackingElements, childNodes;
				String text = null;
				if (trackingEventsElement != null) {
					// Every Tracking descendant of that element is read in document order, and
					// repeated events each add a URL.
					trackingElements = trackingEventsElement.getElementsByTagName(tagName);
					if (trackingElements != null && trackingElements.getLength() > 0) {
						for (int i = 0; i < trackingElements.getLength(); i++) {
							trackingElement = (Element) trackingElements.item(i);
							if (trackingElement != null) {
								childNodes = trackingElement.getChildNodes();
								if (childNodes != null) {
									childCount = childNodes.getLength();
									if (childCount > 0) {
										// Several child nodes, such as whitespace around a CDATA
										// section, are merged by the helper, while a single child
										// is read directly as its node value.
										if (childCount > 1) {
											text = RhythmAdResponseParserHelper
													.getCharacterDataFromElement(trackingElement);
										} else {
											child = trackingElement.getFirstChild();
											if (child != null) {
												text = child.getNodeValue();
											}
										}
										// Per DOM, a missing attribute yields an empty string, not
										// null; assignToList then matches no event name and drops
										// the URL.
										String event = trackingElement.getAttribute(attribute);
										if (event != null) {
											assignToList(event, text);
										}
										
									}
								}
							}
						}

					}
				}
			}

		}
		
		/**
		 * this function reports event when ad response is fired
		 * from wrapper or inline
		 * 
		 * @param fbEvent, adResponse
		 * @throws Nothing
		 */
		private void reportAdResponse(String fbEvent,String adResponse)
		{
			BrameNoAd brameNoAd = null;
			if((rhythmAdServerAPI != null) && (null != rhythmAdServerAPI.rhythmAdParameters))
				{
					if(null != rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd)
						brameNoAd = rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
				}
			// Without a BrameNoAd there is nothing to fire tracking on, so the event is not
			// reported.
			if(brameNoAd == null)
				return;
			
			// If encoding fails, the raw response is sent unencoded and the exception is reported.
			String adResponseEncode = adResponse;
			try
			{
				adResponseEncode = URLEncoder.encode(adResponseEncode, "UTF-8");
			}
			catch(Exception e)
			{
				brameNoAd.reportException(e);
			}
		
			try
			{
				HashMap<String,String> reqMap = new HashMap<String,String>();
				// Example: fbEvent "VastWrapper" gives "event=VastWrapper&VastWrapper=<encoded
				// XML>" followed by "&adRequestUrl=<encoded URL>".
				String vpaidevents= "event="+fbEvent+"&"+fbEvent+"="+adResponseEncode;
				try
				{
					// A wrapper URI takes priority; otherwise the mediation URL is used, and when
					// that is missing adRequestUrl is sent empty.
					if (vastAdTagURI != null) 
						{
							String url = vastAdTagURI;
							vpaidevents = vpaidevents+"&adRequestUrl="+URLEncoder.encode(url, "UTF-8");
						}
					else
						{
							if (this.rhythmAdServerAPI != null) 
								{
									String url = "";
									if (this.rhythmAdServerAPI.adMediation != null && this.rhythmAdServerAPI.adMediation.url != null)
										url = this.rhythmAdServerAPI.adMediation.url;
									vpaidevents = vpaidevents+"&adRequestUrl="+URLEncoder.encode(url, "UTF-8");
								}
						}
					
				}
				catch(Exception e)
				{
				}
				// Any failure while adding adRequestUrl is ignored, so the event still fires
				// without that parameter.
				reqMap.put("vpaidEventParameters",vpaidevents);
				// The whole parameter string goes under the single key "vpaidEventParameters" of
				// the tracking request.
				brameNoAd.fireTracking(fbEvent,reqMap);
			}
			catch(Exception e)
			{
				brameNoAd.reportException(e);
			}
		}
		
		/**
		 * this function sets tracking url in specific map
		 * for specific tracking event.
		 * 
		 * @param trackingUrl, url
		 * @throws Nothing
		 */
		
		private void setTrackingUrl(HashMap<String, List<String>> trackingUrl,String url) {

			if(trackingUrl!=null && url!=null)
				{
					// The list for the current depth is made on first use; URLs are trimmed and
					// duplicates are kept, so the same URL given twice is stored twice.
					if (trackingUrl != null
							&& !trackingUrl.containsKey(String.valueOf(depth)))
						trackingUrl.put(String.valueOf(depth), new ArrayList<String>());

					if (trackingUrl != null) {
						List<String> urls = trackingUrl.get(String.valueOf(depth));
						if (urls != null)
							urls.add(url.trim());
					}
				}
			}

		/**
		 * This function associate the tracking event 
		 * with the associated list
		 * @param event , url
		 * @return void
		 */
		private void assignToList(String event, String url) {
			RLog.d(">>>>>>>>>>>>key=" + event);
			RLog.d(">>>>>>>>>>>>url=" + url);
			RLog.d(">>>>>>>>>>>>depth=" + depth);
			// Null events and URLs rejected by Util.isNull are dropped before any routing.
			if (event != null && !Util.isNull(url))
			{
				// Only "Impression" is matched ignoring case; "Error" and every tracking event
				// name must match exactly, so "Start" is dropped.
				if(event.equalsIgnoreCase("Impression")){
					setTrackingUrl(rhythmAckUrl, url);
				}
				else if(event.equals("Error")){
					setTrackingUrl(errorAckUrls, url);
				}
				else
				{
					// Event names outside these ten fall through with no effect, which is how
					// unknown or empty Tracking events are discarded.
					if (event.equals("start")) {
						setTrackingUrl(startTrackingUrls, url);
					} 
					else if (event.equals("pause")) {
						setTrackingUrl(pauseTrackingUrls, url);
					} 
					else if (event.equals("resume")) {
						setTrackingUrl(resumeTrackingUrls, url);
					} 
					else if (event.equals("firstQuartile")) {
						setTrackingUrl(firstQuartileTrackingUrls, url);
					} 
					else if (event.equals("midpoint")) {
						setTrackingUrl(midpointTrackingUrls, url);
					} 
					else if (event.equals("thirdQuartile")) {
						setTrackingUrl(thirdQuartileTrackingUrls, url);
					} 
					else if (event.equals("complete")) {
						setTrackingUrl(completeTrackingUrls, url);
					} 
					else if(event.equals("creativeView")){
						setTrackingUrl(creativeViewTrackingUrls, url);
					}
					else if(event.equals("close")){
						setTrackingUrl(closeTrackingUrls, url);
					}
					else if(event.equals("skip")){
						setTrackingUrl(skipTrackingUrls, url);
					}
				}
			}
		}
}
