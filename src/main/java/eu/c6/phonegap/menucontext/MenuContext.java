package eu.c6.phonegap.menucontext;

import android.content.Intent;
import android.util.Log;

import eu.c6.c6mobile.PreferencesActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class MenuContext extends CordovaPlugin {

	protected static final String LOG_TAG = "MenuContextPlugin";

	/**
	 * Executes the request.
	 * @param action			The action to execute.
	 * @param args 				JSONArray of arguments for the plugin.
	 * @param callbackContext	The callback context used when calling back into JavaScript.
	 * @return	True if the action was valid, false if not.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		try{
            // A null action throws here and ends in the outer catch, returning false.
            if (action.equals("open")) {
				try {
					Intent intent = new Intent(cordova.getActivity(), PreferencesActivity.class);
					Log.d(LOG_TAG, "start intent plugin Menu");
					// Request code 1 must match the case in CordovaApp.onActivityResult, which
					// reloads the start page when the preferences close.
					cordova.getActivity().startActivityForResult(intent, 1);
					Log.d(LOG_TAG, "Success plugin Menu");
				} catch(Exception ex) {
					Log.e(LOG_TAG, "Error trying to start the preference intent : "+ex);
					return false;
				}
            } else{
            	Log.d(LOG_TAG, "Error plugin Menu");
                return false;
            }
            
            // True is returned only for "open" when the activity started.
            return true;
        } catch(Exception e){
            return false;
        }
	}
}
