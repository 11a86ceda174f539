/*
 * Abstract Serializable click callback that receives the clicked view and a new string value; the
 * fixed serialVersionUID keeps serialized instances compatible.
 */
package com.belritro.privilegemovies.fragments.listeners;

import android.view.View;

import java.io.Serializable;

public abstract class OnEditClickListener implements Serializable
{
    private static final long serialVersionUID = 146504848893285757L;

    abstract public void onClick(View v, String newValue);
}
