/*
 * Builds the help screen. It shows localized labels for the FAQ and lost-code rows, plus a support
 * line whose contact address can be tapped to start an email. That address is made from the
 * localized contact address by inserting a hyphen and the ISO location just before its @ sign. Row
 * taps are handled in onClick, which either opens a link or asks PMMainActivity for the lost-code
 * screen.
 */
package com.belritro.privilegemovies.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegemovies.LocationHelper;
import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.StringManager;

public class HelpFragment extends PMFragment implements View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.help, null);

        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.title_text)).setText(
                StringManager.getString(StringManager.ID.help));
        ((TextView)view.findViewById(R.id.faqs_text)).setText(
                StringManager.getString(StringManager.ID.faqs));
        ((TextView)view.findViewById(R.id.lost_code_text)).setText(
                StringManager.getString(StringManager.ID.cannot_find_code));

        StringBuffer emailBuffer = new StringBuffer(
                StringManager.getString(StringManager.ID.contact_address));
        // indexOf returns -1 when there is no @, and insert at -1 throws, so the contact_address
        // string must contain an @.
        int atIndex = emailBuffer.indexOf("@");
        // With location SE, for example, name@domain becomes name-SE@domain.
        emailBuffer.insert(atIndex, "-" + LocationHelper.getISOLocation(getActivity()));
        final String emailString = emailBuffer.toString();

        // A tap on the span opens a chooser of apps that can handle a mailto URI for the built
        // address.
        final ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView)
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", emailString, null));
                startActivity(Intent.createChooser(intent, null));
            }
        };

        // This is where the address starts in the combined text: the label's length plus one for
        // the space. A 10-character label puts the address at indexes 11 through 11 plus its
        // length.
        int index = StringManager.getString(StringManager.ID.support_contact).length() + 1;

        SpannableString stringSpan = new SpannableString(
                StringManager.getString(StringManager.ID.support_contact) +
                " " + emailString);
        stringSpan.setSpan(clickableSpan, index, index +
                emailString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        TextView support_contact_text = (TextView)view.findViewById(R.id.support_contact_text);

        support_contact_text.setText(stringSpan);
        // LinkMovementMethod is what lets the ClickableSpan inside the TextView receive taps.
        support_contact_text.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.faqs_text).setOnClickListener(this);
        view.findViewById(R.id.lost_code_text).setOnClickListener(this);

        return view;
    }

    /**
     * Routes taps from the two rows by view id.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The FAQ row opens the forgot_password_link string with ACTION_VIEW. Exceptions are
            // caught and the tap does nothing.
            case R.id.faqs_text:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(StringManager.getString(StringManager.ID.forgot_password_link)));
                    startActivity(i);
                }
                catch (Exception e) { }
                break;
            case R.id.lost_code_text:
                // The activity is checked before the cast because the tap may arrive after the
                // fragment has detached.
                if (getActivity() != null) {
                    ((PMMainActivity)getActivity()).gotoLostCode();
                }
                break;
        }
    }
}
