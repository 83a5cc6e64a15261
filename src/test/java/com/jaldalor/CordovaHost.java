package com.jaldalor;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Cordova host's part, with Robolectric as Android: an activity, plugin.xml's features read by
 * Cordova's ConfigXmlParser, and Cordova's PluginManager. Only the web view is stood in for: it
 * prints each PluginResult as "callbackId -> STATUS message" and keeps the line.
 */
class CordovaHost {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	final PluginManager pluginManager;

	CordovaHost() throws Exception {
		ConfigXmlParser parser = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		parser.parse(xml);

		CordovaWebView webView = mock(CordovaWebView.class);
		when(webView.getContext()).thenReturn(activity);
		doAnswer(call -> {
			PluginResult result = call.getArgument(0);
			String line = call.getArgument(1) + " -> " + PluginResult.Status.values()[result.getStatus()]
					+ (result.getMessage() == null ? "" : " " + result.getMessage());
			System.out.println(line);
			results.add(line);
			return null;
		}).when(webView).sendPluginResult(any(PluginResult.class), anyString());
		pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
	}

	/** Calls the service as the page would; the callback id is "service action". */
	void exec(String service, String action, String args) {
		pluginManager.exec(service, action, service + " " + action, args);
	}
}
