/*
 * One-method callback that receives the view that was clicked.
 */
package com.belritro.privilegemovies.fragments.listeners;

import android.view.View;

public interface OnPopupClickListener
{
    public void onClick(View v);
}
