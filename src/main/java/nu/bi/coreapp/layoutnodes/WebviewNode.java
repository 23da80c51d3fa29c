/*
 * Reads a webview tag's attributes into settings for showing web content: target and base URL,
 * JavaScript and scrolling switches, content and proxy modes, and pattern lists for access control
 * and external domains. All parsing happens once in the constructor; unknown enum values fall back
 * to fixed defaults, and useUrlProxy also forces the progress indicator on. The style is resolved
 * lazily from the Stylesheet's "webview" group.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nu.bi.coreapp.BinuWebView.ContentMode;
import nu.bi.coreapp.BinuWebView.ProxyMode;
import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.styles.WebviewStyle;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class WebviewNode extends TagNode {
	
	public enum TargetView {
		BINU,
		BROWSER
	}
	
	public String title;
	public String text;
	public String warningMsg;
	
	public ContentMode contentMode = ContentMode.LIMITED;
	
	public String baseUrl;
	public String clickUrl;
	
	public boolean jsEnabled = true;
	public boolean internalSite = false;
	
	public TargetView targetView = TargetView.BINU;
	
	public ProxyMode proxyMode = ProxyMode.NATIVE;
	/**
	 * Set from useurlproxy; when true the constructor also turns showProgress on.
	 */
	public boolean useUrlProxy = false;
	
	public String binuContext;
	public String binuImgOpt;
	
	public boolean hScrollEnabled = false;
	public int weight = 0;
	public boolean showProgress = false;
	/**
	 * Null unless an acl attribute was given.
	 */
	public ArrayList<Pattern> acl;
	public ArrayList<Pattern> extDomains;
	public boolean showAds = false;

	public WebviewStyle style;

	public WebviewNode(TagNode node) {
		super(node.getName());
		AttributeList attrList = node.getAttrList();
		// Check for attributes
		if(attrList != null) {
			Iterator<Attribute> attrListIterator = attrList.getIterator();
			while(attrListIterator.hasNext()) {
				Attribute attribute = attrListIterator.next();
				// Attribute names are lowered first, so disableJS and DisableJs both match;
				// unrecognised names are ignored.
				switch(attribute.getName().toLowerCase()) {
					case "href" : 
						clickUrl = attribute.getValue();
						break;
					case "disablejs" : 
						// Inverted: only disablejs="true" turns JavaScript off; any other value
						// keeps it on.
						jsEnabled = !attribute.getValue().equalsIgnoreCase("true");						
						break;
					case "baseurl":
						baseUrl = attribute.getValue();
						break;
					case "target":
						try {
							// Values are upper-cased before lookup, so "browser" matches; anything
							// unrecognised opens in BROWSER rather than the initial BINU.
							targetView = TargetView.valueOf(attribute.getValue().toUpperCase());
						} catch(IllegalArgumentException e) {
							targetView = TargetView.BROWSER;
						}						
						break;
					case "internal" : 
						internalSite = attribute.getValue().equalsIgnoreCase("true");						
						break;
					case "hscrollenabled":
						hScrollEnabled = attribute.getValue().equalsIgnoreCase("true");
						break;
					case "weight" :
						weight =  Util.getIntValue(attribute.getValue(), 0);
						break;
					case "showprogress" : 
						showProgress = attribute.getValue().equalsIgnoreCase("true");						
						break;
					case "title" : 
						title = attribute.getValue();
						break;
					case "warn" : 
						warningMsg = attribute.getValue();
						break;
					case "useurlproxy":
						useUrlProxy = attribute.getValue().equalsIgnoreCase("true");
						// override proxymode if set to "inapp" 
						if(proxyMode == ProxyMode.INAPP) {
							proxyMode = useUrlProxy ? ProxyMode.URLPROXY : ProxyMode.INAPP; 
						}
						break;
					case "binucontext":
						binuContext = attribute.getValue();
						break;
					case "binuimgopt" : 
						binuImgOpt = attribute.getValue();
						break;
					case "acl" : 
						// Entries are split on commas with any surrounding spaces, e.g. "a.com ,
						// *.b.org" gives two entries.
						String[] patternStrings = attribute.getValue().split(" *, *");
						if(patternStrings.length > 0) {
							acl = new ArrayList<>();
							for(String patternString : patternStrings) {
								try {
									// Dots are escaped and each * becomes .*, so "*.b.org"
									// compiles to .*\.b\.org, matched ignoring case; other regex
									// characters pass through unchanged.
									String regex = patternString.replace(".", "\\.").replace("*", ".*");
							        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
							        acl.add(pattern);
								} catch(PatternSyntaxException e) {
									String.format("WebviewNode: Invalid regex [e=%s]", patternString);
								} catch(Exception e) {
									new StringBuilder("WebviewNode: ").append(e.getMessage()).toString();
								}
							}
						}
						break;
					case "extdomains":
						// Same splitting and wildcard conversion as acl, into a separate list.
						patternStrings = attribute.getValue().split(" *, *");
						System.out.printf("extDomains=[%s]", Arrays.toString(patternStrings));
						if(patternStrings.length > 0) {
							extDomains = new ArrayList<>();
							for(String patternString : patternStrings) {
								try {
									String regex = patternString.replace(".", "\\.").replace("*", ".*");
							        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
							        extDomains.add(pattern);
								} catch(PatternSyntaxException e) {
									String.format("WebviewNode: Invalid regex [e=%s]", patternString);
								} catch(Exception e) {
									new StringBuilder("WebviewNode: ").append(e.getMessage()).toString();
								}
							}
						}
						break;
					case "contentmode":
						try {
							// Unknown content modes fall back to LIMITED, the field's initial
							// value.
							contentMode = ContentMode.valueOf(attribute.getValue().toUpperCase());
						} catch(IllegalArgumentException e) {
							contentMode = ContentMode.LIMITED;
						}
						break;
					case "showads":
						showAds = attribute.getValue().equalsIgnoreCase("true");
						break;
					case "proxymode":
						try {
							proxyMode = ProxyMode.valueOf(attribute.getValue().toUpperCase());
						} catch(IllegalArgumentException e) {
							// Unknown proxy modes fall back to NATIVE.
							proxyMode = ProxyMode.NATIVE;
						}
						// URLPROXY and DIRECT are not kept from this attribute: they become NATIVE
						// and EXTERNAL, so in this constructor URLPROXY is set only through
						// useurlproxy.
						switch(proxyMode) {
							case URLPROXY :
								proxyMode = ProxyMode.NATIVE;
								break;
							case DIRECT :
								proxyMode = ProxyMode.EXTERNAL;
								break;
						}
						break;						
				}
			}
		}
		TreeNode childNode = node.getChild();
		// Only a first child that is a text leaf sets the text.
		if(childNode != null && childNode.isLeaf() && childNode.getType() == TreeNodeType.TEXT) {
			text = ((TextNode)childNode).getText();
		}
		// If useUrlProxy is in effect always show progress
		if(useUrlProxy) {
			showProgress = true;
		}
	}

	public boolean isJsEnabled() {
		return jsEnabled;
	}

	public ArrayList<Pattern> getACL() {
		return acl;
	}
	
	public String getBaseUrl() {
		// Without a baseurl attribute the href doubles as the base URL; both may be null.
		return baseUrl == null ? clickUrl : baseUrl;
	}

	public String getBinuContext() {
		return binuContext;
	}

	public String getBinuImgOpt() {
		return binuImgOpt;
	}

	public String getClickUrl() {
		return clickUrl;
	}
	
	public ContentMode getContentMode() {
		return contentMode;
	}
	
	public ArrayList<Pattern> getExtDomains() {
		return extDomains;
	}
	
	public ProxyMode getProxyMode() {
		return proxyMode;
	}

	public WebviewStyle getStyle() {
		// Loaded lazily from the "webview" default entry and cached for later calls.
		if(style == null) { // load/apply default style
			style = (WebviewStyle) Stylesheet.getStyle("webview", "default", null);
		}
		return style;
	}
	
	public TargetView getTargetView() {
		return targetView;
	}
	
	public String getText() {
		return text;
	}
	
	public String getTitle() {
		return title;
	}

	public String getWarningMsg() {
		return warningMsg;
	}
	
	public int getWeight() {
		return weight;
	}
		
	public boolean isHScrollEnabled() {
		return hScrollEnabled;
	}
	
	public boolean isInternalSite() {
		return internalSite;
	}
	
	public boolean showAds() {
		return showAds;
	}
	
	public boolean showProgress() {
		return showProgress;
	}
	
	public boolean useUrlProxy() {
		return useUrlProxy;
	}
}
