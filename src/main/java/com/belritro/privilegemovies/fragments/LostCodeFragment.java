/*
 * Shows the lost-code help screen. The localized message's %s placeholder is filled with the store
 * name, and that name is made tappable so it opens the app's store listing through an ACTION_VIEW
 * intent.
 */
package com.belritro.privilegemovies.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.StringManager;
import com.belritro.privilegemovies.StringManager.ID;

public class LostCodeFragment extends PMFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lost_code, null);
		
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(ID.cannot_find_code));

        String formattedString = StringManager.getString(ID.cannot_find_voucher_details);
		String googlePlay = "Google Play";
		// The offset of %s in the template equals the offset of the inserted name after
		// formatting, as long as no other format specifier comes before it. Example: "Open %s now"
		// gives start 5, so the span covers 5 to 16 of "Open Google Play now". If %s is missing,
		// start is -1 and setSpan rejects the range.
		int start = formattedString.indexOf("%s");

		// opens the store listing when the "Google Play" part of the text is tapped
		ClickableSpan span = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				final Uri uri = Uri.parse("market://details?id=com.sony.gsmguxmk.xperiaprivilege2012");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		};

		SpannableString message = new SpannableString(String.format(formattedString, googlePlay));
		message.setSpan(span, start, start + googlePlay.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		TextView lostCodeTextView = (TextView)view.findViewById(R.id.lost_code_text);
		lostCodeTextView.setText(message);
		// Without LinkMovementMethod, taps on the ClickableSpan would never reach its onClick.
		lostCodeTextView.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}
}
