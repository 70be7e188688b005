/*
 * Builds a standalone HTML tracking page for a WebView and receives the page's callbacks. The
 * setters and setTrackingPoint fill instance and static state. getFULLString then calls loadHtml,
 * which turns that state into a JavaScript config object, an async script loader and a noscript
 * image fallback, and joins them with a callback header. The header's onload handler calls
 * contentLoaded through the interface that setWebView registers; contentLoaded clears the per-page
 * state and notifies the LoadBridgeHandler. The first-run and started flags are static, so every
 * instance shares them.
 */
package com.ixridor.adformtrackingsdk.web;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixridor.adformtrackingsdk.entities.TrackPointOld;
import com.ixridor.adformtrackingsdk.exceptions.TrackingHandlerException;
import com.ixridor.adformtrackingsdk.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Deprecated
public class JavaScriptBuilder {
	/**
	 * Event labels that getPageName appends after the application name for the first-run and
	 * started cases.
	 */
	private static final String APPLICATION_START_EVENT = "Start";
	private static final String APPLICATION_DOWNLOAD_EVENT = "Download";

	private static final String NATIVE_JS_INTERFACE = "AdformNativeJs";
	private static final String JS_CB_CONTENT_LOADED = NATIVE_JS_INTERFACE
			+ ".contentLoaded";
	private static final String JS_CB_STARTACTIVITY = NATIVE_JS_INTERFACE
			+ ".startApp";
	private static final String JS_CB_PRINT = NATIVE_JS_INTERFACE
			+ ".nativePrint";
	private static final String JS_CB_CONFIGURATION_PRESET = NATIVE_JS_INTERFACE
			+ ".configurationPreset";
	private static final String JS_CB_ERROR = NATIVE_JS_INTERFACE
			+ ".gotError";
	/**
	 * Script injected into every page: onload passes the final outer HTML to contentLoaded,
	 * onerror calls gotError, and nativePrint and startApp forward the page's argument unchanged.
	 */
	private static final String NATIVE_JS_CALLBACK_HEADER = "<script type=\"text/javascript\">\n"
			+ "function finishedLoading() {\n"
			+ "   "
			+ JS_CB_CONTENT_LOADED
			+ "(document.documentElement.outerHTML);\n"
			+ "};\n"
			+ "function nativePrint(call) {\n"
			+ "   "
			+ JS_CB_PRINT
			+ "(call);\n"
			+ "};\n"
			+ "function startApp(call) {\n"
			+ "   "
			+ JS_CB_STARTACTIVITY
			+ "(call);\n"
			+ "};\n"
			+ "function gotError(){\n"
			+ "   "
			+ JS_CB_ERROR
			+ "(); };\n"
			+ "window.onload = function(){finishedLoading();};\n"
			+ "window.onerror = function(){gotError();};\n" + "</script>\n";

	private static final String BEGINNING = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n";
	private static final String END = "</body>\n" + "</html>";

	private String mHeader;
	private String mScript;
	private String mNoScript;
	private String mVariable;
	private String mPageName;
	private String mHead;

	private String mAdvertisingIDorOdin;
	/**
	 * Static, so both flags are shared by all instances; contentLoaded sets both to false after
	 * each page.
	 */
	private static boolean mIsFirstRun;
	private static boolean mApplicationStarted = true;

	private WebView mWebView;
	private LoadBridgeHandler mHandler;
	private String mCustomParameters = "";
	private String mCustomParametersName;
	private TrackPointOld mPoint;
	private String mTpid = null;
	/**
	 * The track point id is inserted unquoted into both the script object and the noscript URL, so
	 * it must already be valid as a JavaScript value.
	 */
	private String pm = null;
	private String mApplicationName = null;
	private String mSectionName = null;
	private String mDefaultApplicationName;
	/**
	 * When non-null, this map becomes the order object in the script and the itm parameter in the
	 * noscript URL.
	 */
	private Map<String ,String> mHashMapCustomParameters = null;

	/**
	 * The id and app name are always copied, but the section name, parameters name and parameters
	 * are copied only when non-null, so otherwise earlier values stay. A missing id is only
	 * logged; pm then stays null and is written into the page as null.
	 */
	public void setTrackingPoint(TrackPointOld point) {
		if (point.getTrackPointId() == null) {
			try {
				throw new TrackingHandlerException("missed tracking point");
			} catch (TrackingHandlerException e) {
				Utils.d(e.toString());
			}
		}
		pm = point.getTrackPointId();
		mApplicationName = point.getAppName();
		if(point.getSectionName()!=null){
			mSectionName = point.getSectionName();
		}
		if(point.getParametersName()!=null){
			mCustomParametersName = point.getParametersName();
		}
		if(point.getParameters()!=null){
			mHashMapCustomParameters = point.getParameters();
		}
		mPoint = point;
	}

	public void setReferrer(String tpid) {
		mTpid = tpid;
	}

	public boolean isApplicationStarted() {
		return mApplicationStarted;
	}

	public void setApplicationStarted(boolean applicationStarted) {
		// Writes the static flag, so the change reaches every instance.
		this.mApplicationStarted = applicationStarted;
	}

	public JavaScriptBuilder() {
	}

	public void setAdvertisingID(String advertisingID) {
		mAdvertisingIDorOdin = advertisingID;
	}

	public void setApplicationName(String pApplicationName) {
		this.mApplicationName = pApplicationName;

	}

	public void setIsFirstRun(boolean isFirstRun) {
		JavaScriptBuilder.mIsFirstRun = isFirstRun;
	}

	public void setPm(String pPm) {
		this.pm = pPm;
	}
	
	
	public void addCustomParameters(Map<String, String> pCustomParameters) {
		mHashMapCustomParameters = pCustomParameters;
	}
	
	/**
	 * Rebuilds every part from the current state on each call, so all setters must run before it;
	 * the result is one HTML string ready to load.
	 */
	public String getFULLString(){
		loadHtml();
		return BEGINNING + NATIVE_JS_CALLBACK_HEADER + mHead + mHeader + mScript + mNoScript + END;
	}
	
	private void loadHtml() {
		// Replaces a missing id with the text null, so the adid field and the URL parameter always
		// have a value.
		if (mAdvertisingIDorOdin == null) {
			mAdvertisingIDorOdin = "null";
		}
		mPageName = getPageName();
		String tpidLine = getTpid();
		String order = getOrderHashMap();
		// Example: pm 123, id abc, no referrer and no parameters give pm: 123, adid: "abc", a
		// pagename and a divider, with no order entry.
		mVariable = "var _adftrack = {                                                    \n"
				+ " pm: "
				+ pm
				+ ",                                             \n"
				+ " adid: \""
				+ escapeJs(mAdvertisingIDorOdin)
				+ "\",                     \n"
				+ ""
				+ tpidLine
				+ " pagename: encodeURIComponent("
				+ mPageName
				+ "),            \n"
				+ " divider: encodeURIComponent('|')                            \n "
				+ order
				+ "                                               \n"
				+ "};                                                           \n";
		// Declares _adftrack first, then inserts an async script element before the page's first
		// script element, so the object exists before that script can run.
		mScript = ("<script type=\"text/javascript\">                                  \n"
				+ (mVariable)
				+ "(function(){                                                         \n"
				+ "var s=document.createElement('script');                              \n"
				+ "    s.type='text/javascript';                                        \n"
				+ "    s.async=true;s.src='https://track.adform.net/serving/scripts/trackpoint/async/';  \n"
				+ "var x = document.getElementsByTagName('script')[0];                  \n"
				+ "    x.parentNode.insertBefore(s, x);})();                            \n"
				+ "</script>");
		mHeader = "<h1>TrackingPixelId: " + pm + "</h1>                               \n";
		mHead = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>                                                    \n"
				+ "    <title>New Web Project</title>                                   \n";
		// Fallback image request for pages without JavaScript. Values here are HTML-encoded, not
		// URL-encoded, and the page name keeps the single quotes that getPageName adds.
		mNoScript = ("<noscript>                                                           "
				+ "<p style=\"margin:0;padding:0;border:0;\">                               "
				+ "<img src=\"https://track.adform.net/Serving/TrackPoint/?pm="
				+ pm
				+ "&adid="
				+ TextUtils.htmlEncode(mAdvertisingIDorOdin)
				+ TextUtils.htmlEncode(tpidForNoScript())
				+ "&ADFPageName="
				+ TextUtils.htmlEncode(mPageName)
				+ "&ADFdivider=|"
				+ TextUtils.htmlEncode(getItem()) + "\"/>    </p></noscript>");
	}

	private static String escapeJs(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': case '>': case '&': case 0x2028: case 0x2029:
				sb.append("\\u").append(String.format(Locale.ROOT, "%04x", (int) c));
				break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	

	private String getBottom() {
		return "\"width=\"1\"height=\"1\"alt=\"\"" ;
	}

	/**
	 * Gives an empty string when no parameters are set; otherwise gives &itm={...} built by the
	 * unescaped joiner below.
	 */
	private String getItem() {
		String item="";
		if(mHashMapCustomParameters!=null){
		item="&itm={"+getStringFromMapForNonScript(mHashMapCustomParameters)+"}";
		}
		return item;
	}

	private String getOrderHashMap() {
		String order="";
		if(mHashMapCustomParameters!=null){
		order = ", order: {" + getStringFromHashMap(mHashMapCustomParameters)+"}";
		}
		return order;
	}

	/**
	 * Joins the entries as 'key':'value' pairs, separated by commas, in the map's iteration order
	 * and without escaping. An empty map gives an empty string; for example, {a=1} gives 'a':'1'.
	 */
	public static String getStringFromMapForNonScript(Map<String,String> pCustomParameters){
		String string="";
		int i=0;
		for(String key :pCustomParameters.keySet()){
			if(i==0){
			string = "'"+key+"':'"+pCustomParameters.get(key)+"'";
			}else{
				string = string+",'"+key+"':'"+pCustomParameters.get(key)+"'";
			}
			i++;
		}
		return string;
	}

	/**
	 * Same format as the noscript joiner, but each key and value goes through escapeJs, and a null
	 * map returns an empty string.
	 */
	public static String getStringFromHashMap(Map<String,String> pCustomParameters){
		String string="";
		if(pCustomParameters==null){
			return "";
		}
		int i=0;
		for(String key :pCustomParameters.keySet()){
			if(i==0){
			string = "'"+escapeJs(key)+"':'"+escapeJs(pCustomParameters.get(key))+"'";
			}else{
				string = string+",'"+escapeJs(key)+"':'"+escapeJs(pCustomParameters.get(key))+"'";
			}
			i++;
		}
		return string;
	}
	
	/**
	 * The tpid line ends with a comma so it fits between adid and pagename; it is empty when no
	 * referrer is set.
	 */
	private String getTpid() {
		return mTpid != null ? "tpid: \"" + escapeJs(mTpid) + "\",\n" : "";
	}

	private String tpidForNoScript() {
		String tpid = "";
		if (mTpid != null) {
			tpid = "&tpid=" + mTpid;
		}
		return tpid;
	}

	/**
	 * Picks the label by priority: first run gives Download, else started gives Start, else the
	 * section name if one is set, else the application name alone. Example: app Foo on a later
	 * start gives '<Foo>|<Start>'. The single quotes are included because loadHtml places the
	 * result directly inside encodeURIComponent.
	 */
	private String getPageName() {
		if (mIsFirstRun == true) {
			mPageName = "'<" + escapeJs(mApplicationName) + ">" + "|" + "<"
					+ APPLICATION_DOWNLOAD_EVENT + ">'";
		} else if (mApplicationStarted == true) {
			mPageName = "'<" + escapeJs(mApplicationName) + ">" + "|" + "<"
					+ APPLICATION_START_EVENT + ">'";
		} else if (mSectionName != null) {
			mPageName = "'<" + escapeJs(mApplicationName) + ">" + "|" + "<"+escapeJs(mSectionName)+">"+"'";
		}else{
			mPageName = "'<"+escapeJs(mApplicationName) + ">'";
		}
		return mPageName;
	}

	/**
	 * Reads the cookies stored for the tracking host, splits them on semicolons and equals signs,
	 * removes spaces, and cuts each value at its first comma.
	 */
	private void reloadCookies() {
		String cookies = CookieManager.getInstance().getCookie(
				"track.adform.net");
		if (cookies != null) {
			String rawCookieParams[] = cookies.split(";");
			for (int i = 0; i < rawCookieParams.length; i++) {
				String keyValue[] = rawCookieParams[i].split("=");
				keyValue[0] = keyValue[0].replaceAll("[ ]", "");
				keyValue[1] = keyValue[1].replaceAll("[ ]", "");
				int commaIndex = keyValue[1].indexOf(",");
				if (commaIndex != -1) {
					keyValue[1] = keyValue[1].substring(0, commaIndex);
				}
				if (keyValue[0].equals("cid")) {
					String cid = keyValue[1];
				}
				if (keyValue[0].equals("uid")) {
					String uid = keyValue[1];
				}
			}
		}
	}
	
	
	/**
	 * Called from the page's onload with its final HTML. It resets the flags, section, app name
	 * and parameters before notifying the handler, so the next page starts without them unless
	 * they are set again.
	 */
	@JavascriptInterface
	public void contentLoaded(String html) {
		mApplicationStarted = false;
		mIsFirstRun  = false;
		mSectionName = null;
		mApplicationName = null;
		mCustomParameters = null;
		mCustomParametersName  = null;
		mHashMapCustomParameters = null;
		if (mHandler != null) {
			mHandler.onJSContentLoaded(html);
		}
	}

	@JavascriptInterface
	public void nativePrint(String call) {
		if (mHandler != null) {
			mHandler.onNativePrint(call);
		}
	}

	@JavascriptInterface
	public void startApp(String call) {
		if (mHandler != null) {
			mHandler.onStartApp(call);
		}
	}

	@JavascriptInterface
	public void gotError() {
		Utils.d("error");
	}

	/**
	 * Registers this object under the interface name so the header's calls reach the annotated
	 * methods; this must happen before the page loads to take effect.
	 */
	public void setWebView(WebView webView) {
		mWebView = webView;
		mWebView.addJavascriptInterface(this, NATIVE_JS_INTERFACE);
	}

	public void setHandler(LoadBridgeHandler handler) {
		mHandler = handler;
	}

	/**
	 * customParameters must be non-null because its entries are iterated; it replaces the map that
	 * loadHtml reads for order and itm.
	 */
	public void setCustomParameters(HashMap<String, String> customParameters,
			String parametersName) {
		String params = "";
		for (Map.Entry<String, String> entry : customParameters.entrySet()) {

			params = params + ",\n" + entry.getKey() + ": '" + entry.getValue()
					+ "'\n";

		}
		mCustomParameters = params;
		mCustomParametersName = parametersName;
		mHashMapCustomParameters = customParameters;

	}
	/**
	 * Receives the page events that contentLoaded, nativePrint and startApp forward, and only when
	 * a handler is set.
	 */
	public interface LoadBridgeHandler {
		/**
		 * Called when the loaded page has finished loading.
		 *
		 * @param content
		 *            loaded page html
		 */
		public void onJSContentLoaded(String content);

		/**
		 * Called when "nativePrint" js function is called.
		 *
		 * @param call
		 *            nativePrint js function params
		 */
		public void onNativePrint(String call);

		/**
		 * Called when "Start Activity" js function is called.
		 *
		 * @param call
		 *            package to be launched
		 */
		public void onStartApp(String call);

		/**
		 * Called when "Configuration Preset" js function is called.
		 *
		 * @param call
		 *            configuration preset string
		 */
		public void onConfigurationPreset(String call);
	}
	
}
