/*
 * A Cordova plugin whose "hide" action asks the window to hide the navigation bar through a
 * private flag reached by reflection; every action that does not throw reports success.
 */
package com.jaldalor;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class qbic extends CordovaPlugin {
	

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		cordova.getActivity().getApplicationContext();
		
		try {
			if (action.equals("hide"))
			{
				hideSystemUI(cordova.getActivity());
			}	
			callbackContext.success("");
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
			return false;
		}
			
		return true;
	}

	public void hideSystemUI(Activity activity) {
		final Window window = activity.getWindow();
		Method method = null;
		int flag = 0;
		try
		{
			// If either the method or the field is absent, method becomes null and nothing is
			// hidden, but execute still reports success.
			method = Window.class.getMethod("addPrivateFlags", int.class);
			flag = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR").getInt(null);
		} 
		catch (Exception e) 
		{
			method = null;
		}
	
		if (method != null)
		{
			// Failures of the call itself are ignored as well.
			try { method.invoke(window, flag); }
			catch (Exception e) { }
		}
	}

}
