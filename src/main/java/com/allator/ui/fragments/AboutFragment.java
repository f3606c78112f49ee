/*
 * Shows an info page: it inflates a WebView, logs a screen view and loads HTML text read from the
 * stored service data. If reading or loading fails, the error is printed and the view is still
 * returned with an empty WebView.
 */
package com.allator.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.allator.GA;
import com.allator.R;
import com.allator.beans.ScreenName;
import com.allator.beans.ServiceData;
import com.allator.dao.DaoUtils;

public class AboutFragment extends Fragment {
	private Unbinder unbinder;
	
	@BindView(R.id.webView)
	WebView webView;
	
	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		unbinder = ButterKnife.bind(this, v);

		GA.sendScreenEvent(ScreenName.InfoPage.name());
		
		try {
			ServiceData data = DaoUtils.readServiceData();
			
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			// loadData receives the HTML as a string; both the MIME type and the default encoding
			// say UTF-8, so non-ASCII text is decoded that way.
			webView.loadData(data.getAbout(), "text/html; charset=utf-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		unbinder.unbind();
		
		super.onDestroyView();
	}
}
