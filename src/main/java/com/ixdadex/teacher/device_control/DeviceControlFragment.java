/*
 * Shows a screen that inflates a layout and loads the address from a string resource into its
 * WebView, with JavaScript turned on.
 */
package com.ixdadex.teacher.device_control;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdadex.teacher.R;

public class DeviceControlFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_device_control, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		WebView webView = (WebView) view.findViewById(R.id.webView);

		// 允許 JavaScript
		webView.getSettings().setJavaScriptEnabled(true);

		// The address comes from a string resource, so it can change without code edits; the call
		// needs a fragment attached to a context.
		webView.loadUrl(getString(R.string.config_device_control_url));
	}
}
