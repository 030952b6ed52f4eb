/*
 * Cordova plugin that answers the JavaScript action "getVersion" with the version string from
 * CheckVersion, built on the web view's context. Any other action returns false, which Cordova
 * reports to the page as an unknown action.
 */
package com.evtatro.gap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomPlugin extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)  
            throws JSONException {

        boolean result = false;
        if(action.equals("getVersion")) {  
            this.getVersion(callbackContext); 
            result = true;
        }
        return result;
    }
	
	public void getVersion(CallbackContext callbackContext) {
        CheckVersion cv = new CheckVersion(webView.getContext());
		String versionName = cv.getVersion();
		
        // Each call sends exactly one success result, carrying the version string.
        callbackContext.success(versionName);
    }

}
