package com.belritro.privilegemovies.fragments;

import com.belritro.privilegemovies.network.NetworkResponseListener;
import com.belritro.privilegemovies.network.data.MovieItem;

public class CreditRedeemFragment extends PMFragment
{
    /**
     * Returns immediately when the fragment is not attached to an activity.
     */
    protected void redeemMovie(MovieItem item,
                               NetworkResponseListener netRespList)
    {
        if (getActivity() == null) {
            return;
        }
    }
}
