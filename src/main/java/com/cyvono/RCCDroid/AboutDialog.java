/*
 * Shows an about dialog whose two text views are filled from raw resources: the legal text as
 * plain text, the info text parsed as HTML, with links made clickable and coloured blue. The
 * resource reader uses the context that the constructor stores in a static field, so it works only
 * after an instance has been created.
 */
package com.cyvono.RCCDroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {
	private static Context context = null;
	
	public AboutDialog(Context ctxt) {
		super(ctxt);
		context = ctxt;
	}

	/**
	 * Reads every line and joins them with no separator, so line breaks in the resource are
	 * dropped. It returns null if a read fails.
	 */
	public static String readRawResource(int resourceID) {
		InputStream inputStream = context.getResources().openRawResource(resourceID);
		InputStreamReader streamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(streamReader);
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		String results = null;
		try {
			while ((line = bufferedReader.readLine()) != null)
				stringBuilder.append(line);
			results = stringBuilder.toString();
		} catch (IOException e) {
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
			}
		}
		return results;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		TextView textView = findViewById(R.id.legal_text);
		textView.setText(readRawResource(R.raw.legal));
		textView = findViewById(R.id.info_text);
		textView.setText(Html.fromHtml(readRawResource(R.raw.info)));
		textView.setLinkTextColor(Color.BLUE);
		Linkify.addLinks(textView, Linkify.ALL);
	}
}
