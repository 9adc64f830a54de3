/*
 * Hosts the settings fragment as its whole content and, on finish, returns the chosen folder as
 * the param_result extra with RESULT_OK. The chosen path and folder are static fields written by
 * the fragment and its listeners. They sit beside three fixed candidate folders: the public
 * pictures directory, the external storage root and the filesystem root.
 */
package com.cyvono.RCCDroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class SetPreferenceActivity extends Activity {

	public static String selectedPath;
	public static File selectedFolder;
	static String logTag = "RCCDroid";
	public static final File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
	public static final File externalStorageDir = new File(Environment.getExternalStorageDirectory(), "");
	public static final File rootDir = new File(File.separator, "");


	@Override
	public void finish() {
		Intent resultValue = new Intent();
		// Eingabe-Daten ermitteln
		resultValue.putExtra("param_result", selectedPath);
		// Daten als Ergebnis setzen
		setResult(Activity.RESULT_OK, resultValue);
		// Activity beenden
		super.finish();
	}
	
	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Anzeige einer Activity für die Preferences
		super.onCreate(savedInstanceState);

		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}


}
