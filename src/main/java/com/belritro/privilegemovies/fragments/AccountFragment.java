/*
 * Shows the account screen. It labels the rows with localized strings and formats the user's
 * available download count into the credits text. Each row is a tap target handled in onClick,
 * which hands control to the host PMMainActivity to open redeem, open change password, or log out.
 */
package com.belritro.privilegemovies.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegemovies.PMMainActivity;
import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.StringManager;

public class AccountFragment extends PMFragment implements View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The header is made visible and the deadline hidden, the same way the other screens do
        // it.
        View view = inflater.inflate(R.layout.account, null);

        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.deadline_text).setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.account));

        // movie_credits is a format string. With 3 available downloads, for example, its
        // placeholder is filled with 3.
        String str = StringManager.getString(StringManager.ID.movie_credits);
        ((TextView)view.findViewById(R.id.credits_text)).setText(
                String.format(str, ((PMMainActivity)getActivity()).getAvailableDownloads()));

        ((TextView)view.findViewById(R.id.change_password_text)).setText(
                StringManager.getString(StringManager.ID.change_password));
        ((TextView)view.findViewById(R.id.log_out_text)).setText(
                StringManager.getString(StringManager.ID.logout));

        // The text views themselves are the tap targets, so their ids are the cases in onClick.
        view.findViewById(R.id.log_out_text).setOnClickListener(this);
        view.findViewById(R.id.change_password_text).setOnClickListener(this);
        view.findViewById(R.id.credits_text).setOnClickListener(this);

        return view;
    }

    /**
     * Casts the host to PMMainActivity, so this fragment works only inside that activity.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.credits_text:
                ((PMMainActivity)getActivity()).gotoRedeem();
                break;
            case R.id.change_password_text:
                ((PMMainActivity)getActivity()).gotoChangePassword();
                break;
            // Log out clears the stored login info first, then returns to the movie list.
            case R.id.log_out_text:
                ((PMMainActivity)getActivity()).clearLoginInfo();
                ((PMMainActivity)getActivity()).gotoMovieList();
                break;
        }
    }
}
