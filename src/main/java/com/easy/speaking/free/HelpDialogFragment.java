/*
 * Shows the bundled howtodo.html in a dialog with cancel, OK and license buttons. OK stores a
 * "Don'tShow" value of 1 in the default shared preferences before closing, while cancel only
 * closes. The license button opens PremiumDialogFragment, unless the "mIsPremium" preference is 1,
 * in which case the button is hidden.
 */
package com.easy.speaking.free;

import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

public class HelpDialogFragment extends DialogFragment {

	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// commit() writes synchronously, so the flag is saved before the dialog goes away.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putInt("Don'tShow", 1).commit();
			dismiss();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle("How to use this app");

		View v = inflater.inflate(R.layout.fragment_help, container, false);

		WebView myWebView = (WebView) v.findViewById(R.id.help);
		myWebView.loadUrl("file:///android_asset/howtodo.html");

		Button cancelButton = (Button) v.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(cancelListener);

		Button okButton = (Button) v.findViewById(R.id.btnOk);
		okButton.setOnClickListener(okListener);

		Button licenseButton = (Button) v.findViewById(R.id.btnLicense);

		int mIsPremium = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getInt("mIsPremium", 0);

		if (mIsPremium == 1) {
			licenseButton.setVisibility(View.GONE);
		} else {
			licenseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new PremiumDialogFragment();
					// Shown through this fragment's manager under the tag "Diag". The help dialog
					// is not dismissed, so it stays open underneath.
					newFragment.show(getFragmentManager(), "Diag");
				}
			});
		}

		return v;
	}

}
