/*
 * Shows the page at the url argument in a WebView and uses the url as the activity's title.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Screen 17: the page at the url argument.
 */
public class WebPage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webview = new WebView(getActivity());
		// With a plain WebViewClient set, the links the page follows load inside this WebView
		// instead of going to another app.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getArguments().getString("url"));
		return webview;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getArguments().getString("url"));
	}
}
