/*
 * Provides a country picker that sets a debug locale in LocationHelper and then starts the splash
 * screen. The host activity's header and deadline text are hidden while it is shown. Each country
 * row maps to a two-letter country code, and the empty row passes an empty string. After the
 * switch, gotoSplash runs for every tap while the fragment is still attached.
 */
package com.belritro.privilegemovies.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritro.privilegemovies.LocationHelper;
import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;

public class LocationFragment extends PMFragment implements View.OnClickListener
{
    long splashStart;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Unlike the other screens, this one hides the header entirely as well as the deadline
        // text.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.location_select, null);

        // Seventeen rows share this fragment as their listener: sixteen countries and the empty
        // row. A new row needs both a line here and a case in onClick.
        view.findViewById(R.id.poland_clickable).setOnClickListener(this);
        view.findViewById(R.id.sweden_clickable).setOnClickListener(this);
        view.findViewById(R.id.netherlands_clickable).setOnClickListener(this);
        view.findViewById(R.id.mexico_clickable).setOnClickListener(this);
        view.findViewById(R.id.brazil_clickable).setOnClickListener(this);
        view.findViewById(R.id.saudi_arabia_clickable).setOnClickListener(this);
        view.findViewById(R.id.uae_clickable).setOnClickListener(this);
        view.findViewById(R.id.russia_clickable).setOnClickListener(this);
        view.findViewById(R.id.taiwan_clickable).setOnClickListener(this);
        view.findViewById(R.id.thailand_clickable).setOnClickListener(this);
        view.findViewById(R.id.singapore_clickable).setOnClickListener(this);
        view.findViewById(R.id.india_clickable).setOnClickListener(this);
        view.findViewById(R.id.indonesia_clickable).setOnClickListener(this);
        view.findViewById(R.id.malaysia_clickable).setOnClickListener(this);
        view.findViewById(R.id.hong_kong_clickable).setOnClickListener(this);
        view.findViewById(R.id.south_africa_clickable).setOnClickListener(this);
        view.findViewById(R.id.empty_clickable).setOnClickListener(this);

        return view;
    }
    
    /**
     * At most one code is set per tap. The navigation after the switch runs no matter which row
     * was tapped.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.empty_clickable:
                LocationHelper.setDebugLocale("");
                break;
            // Codes follow ISO 3166-1 alpha-2. For example, the UAE row sets AE and the South
            // Africa row sets ZA.
            case R.id.poland_clickable:
                LocationHelper.setDebugLocale("PL");
                break;
            case R.id.sweden_clickable:
                LocationHelper.setDebugLocale("SE");
                break;
            case R.id.netherlands_clickable:
                LocationHelper.setDebugLocale("NL");
                break;
            case R.id.mexico_clickable:
                LocationHelper.setDebugLocale("MX");
                break;
            case R.id.brazil_clickable:
                LocationHelper.setDebugLocale("BR");
                break;
            case R.id.saudi_arabia_clickable:
                LocationHelper.setDebugLocale("SA");
                break;
            case R.id.uae_clickable:
                LocationHelper.setDebugLocale("AE");
                break;
            case R.id.russia_clickable:
                LocationHelper.setDebugLocale("RU");
                break;
            case R.id.taiwan_clickable:
                LocationHelper.setDebugLocale("TW");
                break;
            case R.id.thailand_clickable:
                LocationHelper.setDebugLocale("TH");
                break;
            case R.id.singapore_clickable:
                LocationHelper.setDebugLocale("SG");
                break;
            case R.id.india_clickable:
                LocationHelper.setDebugLocale("IN");
                break;
            case R.id.indonesia_clickable:
                LocationHelper.setDebugLocale("ID");
                break;
            case R.id.malaysia_clickable:
                LocationHelper.setDebugLocale("MY");
                break;
            case R.id.hong_kong_clickable:
                LocationHelper.setDebugLocale("HK");
                break;
            case R.id.south_africa_clickable:
                LocationHelper.setDebugLocale("ZA");
                break;
        }
        
        // Runs after setDebugLocale, so the new locale is already set when the splash screen
        // starts. If the fragment has detached, the locale is still set but no navigation happens.
        if (getActivity() != null) {
            ((PMMainActivity)getActivity()).gotoSplash();
        }
    }
}
