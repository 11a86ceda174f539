/*
 * Builds the about screen. It shows the host activity's header, hides its deadline text, fills the
 * labels with localized strings from StringManager and formats the app's version name into the
 * about_info text. Taps on the terms and privacy rows open the matching localized link with an
 * ACTION_VIEW intent.
 */
package com.belritro.privilegemovies.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.StringManager;

public class AboutFragment extends PMFragment implements View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.about, null);

        // The header and deadline views belong to the host activity's layout, not this fragment's,
        // so each screen sets their visibility itself when its view is created.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.about));
        ((TextView)view.findViewById(R.id.terms_text)).setText(StringManager.getString(StringManager.ID.terms));
        ((TextView)view.findViewById(R.id.privacy_text)).setText(StringManager.getString(StringManager.ID.privacy));

        // about_info is a format string. Its placeholder receives the version name in the try
        // block below.
        String infoString = getString(R.string.about_info);

        try {
            // Looks up this app's own package. If the lookup or the formatting throws, the stack
            // trace is printed and about_info keeps the text it already has in the layout.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            infoString = String.format(infoString,
                    pInfo.versionName);
            ((TextView)view.findViewById(R.id.about_info)).setText(infoString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Both rows send their taps to onClick, which tells them apart by view id.
        view.findViewById(R.id.privacy_clickable).setOnClickListener(this);
        view.findViewById(R.id.terms_clickable).setOnClickListener(this);

        return view;
    }

    /**
     * Each branch parses a localized link into an ACTION_VIEW intent. Any exception, such as no
     * app being able to open the link, is caught and the tap has no effect.
     */
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.terms_clickable:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(StringManager.getString(StringManager.ID.terms_link)));
                    startActivity(i);
                }
                catch (Exception e) { }
                break;
            case R.id.privacy_clickable:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(StringManager.getString(StringManager.ID.privacy_link)));
                    startActivity(i);
                }
                catch (Exception e) { }
                break;
        }
    }
}
