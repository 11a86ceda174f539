/*
 * Single no-argument callback interface; implementers react in onDismissed.
 */
package com.belritro.privilegemovies.fragments.listeners;

public interface OnDismissedListener
{
    void onDismissed();
}
