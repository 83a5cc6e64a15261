/*
 * A Cordova plugin that sets an LED colour by writing 0 or 1 to two GPIO value files through a
 * root shell, one shell process per call.
 */
package com.jaldalor;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class siboLED extends CordovaPlugin {
	
	
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		cordova.getActivity().getApplicationContext();
		
		Process su = null;
		try 
		{
			// Requires an "su" binary; if the shell cannot be started, the IOException becomes an
			// error result.
			su = Runtime.getRuntime().exec("su");
			// Mapping: red writes PI14=1, PI15=0; green writes 0,1; amber writes 0,0; any other
			// action writes 1 to both.
			if(action.equals("red"))
			{
				su.getOutputStream().write(("echo 1 > /sys/class/gpio_sw/PI14/data\n").getBytes());
				su.getOutputStream().write(("echo 0 > /sys/class/gpio_sw/PI15/data\n").getBytes());
			}
			else if(action.equals("green"))
			{
				su.getOutputStream().write(("echo 0 > /sys/class/gpio_sw/PI14/data\n").getBytes());
				su.getOutputStream().write(("echo 1 > /sys/class/gpio_sw/PI15/data\n").getBytes());
			}
			else if(action.equals("amber"))
			{
				su.getOutputStream().write(("echo 0 > /sys/class/gpio_sw/PI14/data\n").getBytes());
				su.getOutputStream().write(("echo 0 > /sys/class/gpio_sw/PI15/data\n").getBytes());
			}
			else
			{
				su.getOutputStream().write(("echo 1 > /sys/class/gpio_sw/PI14/data\n").getBytes());
				su.getOutputStream().write(("echo 1 > /sys/class/gpio_sw/PI15/data\n").getBytes());
			}
			// "exit" ends the shell so that waitFor below can return.
			su.getOutputStream().write(("exit\n").getBytes());
			su.getOutputStream().flush();
			// Blocks the calling thread until the shell exits, so success is sent only after both
			// writes have run.
			su.waitFor();
			callbackContext.success("");
		} 
		catch (InterruptedException e) 
		{
			callbackContext.error(e.getMessage());	
			return false;
		}
		catch (IOException e) 
		{
			callbackContext.error(e.getMessage());	
			return false;
		}
		finally
		{
			// Runs on success and on error, so the shell process is destroyed in every case where
			// it was started.
			if (su != null)
			{
				su.destroy();
			}
		}
			
		return true;
	}

}
