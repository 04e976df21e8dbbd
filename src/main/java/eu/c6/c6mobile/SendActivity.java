package eu.c6.c6mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SendActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Passes the share on to CordovaApp, reusing its running instance instead of starting a
		// new one.
		Intent myAppIntent = new Intent(this, CordovaApp.class);
		myAppIntent.setAction(Intent.ACTION_SEND);
		myAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		myAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Only the shared clip data is handed over.
		myAppIntent.setClipData(getIntent().getClipData());
		startActivity(myAppIntent);

	}
}
