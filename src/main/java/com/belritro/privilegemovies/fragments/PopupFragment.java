/*
 * Shows a borderless dialog whose title, message and button labels come from its arguments bundle,
 * hiding any button whose label is absent. The button and dismiss callbacks are held in static
 * fields, so each set call replaces them for every instance until resetListeners clears them. When
 * a checkbox label is given and DownloadManager reports external storage, a pair of opposed boxes
 * chooses between SD card and internal storage and writes the choice to DownloadManager at once.
 */
package com.belritro.privilegemovies.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belritro.privilegemovies.R;
import com.belritro.privilegemovies.StringManager;
import com.belritro.privilegemovies.download.DownloadManager;
import com.belritro.privilegemovies.fragments.listeners.OnDismissedListener;
import com.belritro.privilegemovies.fragments.listeners.OnPopupClickListener;

public class PopupFragment extends DialogFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Argument keys. A key that is absent reads as null, which hides the matching button or the
	 * storage boxes.
	 */
	public static final String STRING_EXTRA_TITLE = "PM.string_extra_title";
	public static final String STRING_EXTRA_MESSAGE = "PM.string_extra_message";
	public static final String STRING_EXTRA_CHECKBOX_TEXT = "PM.string_extra_checkbox_text";
	public static final String STRING_EXTRA_NEGATIVEBUTTON = "PM.string_extra_negativebutton";
	public static final String STRING_EXTRA_POSITIVEBUTTON = "PM.string_extra_positivebutton";

	/**
	 * Static, so these are shared by every popup; a listener set for one popup stays in place for
	 * the next until it is replaced or reset.
	 */
	private static OnPopupClickListener negativeListener;
	private static OnPopupClickListener positiveListener;
	private static OnDismissedListener dismissedListener;

	private String title;
	private String message;
	private String checkBoxText;
	private String negativeButton;
	private String positiveButton;
	private View view = null;
	/**
	 * Set while onCheckedChanged changes the other box, so the callback that change triggers is
	 * skipped.
	 */
	boolean loopStopper = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.popup_dialog, null);

		title = getArguments().getString(STRING_EXTRA_TITLE);
		message = getArguments().getString(STRING_EXTRA_MESSAGE);
		checkBoxText = getArguments().getString(STRING_EXTRA_CHECKBOX_TEXT);
		negativeButton = getArguments().getString(STRING_EXTRA_NEGATIVEBUTTON);
		positiveButton = getArguments().getString(STRING_EXTRA_POSITIVEBUTTON);

		// Both the root and the popup_fg panel send clicks here. Only the popup_bg id has a
		// dismissing case, so clicks on the panel do nothing.
		view.setOnClickListener(this);
		view.findViewById(R.id.popup_fg).setOnClickListener(this);

		((TextView) view.findViewById(R.id.popup_title_text)).setText(title);
		((TextView) view.findViewById(R.id.popup_content_text))
				.setText(message);

		// INVISIBLE keeps the button's space in the layout, and no click listener is attached to
		// it.
		if (negativeButton == null) {
			view.findViewById(R.id.popup_negative_text).setVisibility(
					View.INVISIBLE);
		} else {
			((TextView) view.findViewById(R.id.popup_negative_text))
					.setText(negativeButton);
			view.findViewById(R.id.popup_negative_text).setOnClickListener(this);
		}

		if (positiveButton == null) {
			view.findViewById(R.id.popup_positive_text).setVisibility(
					View.INVISIBLE);
		} else {
			((TextView) view.findViewById(R.id.popup_positive_text))
					.setText(positiveButton);
			view.findViewById(R.id.popup_positive_text).setOnClickListener(
					this);
		}

		// The storage choice appears only if a checkbox label was passed and
		// DownloadManager.checkExternal() allows it; the two boxes start as opposites of the saved
		// setting.
		if (checkBoxText != null && DownloadManager.checkExternal()) {
			view.findViewById(R.id.sd_checkbox_holder).setVisibility(
					View.VISIBLE);

			((TextView) view.findViewById(R.id.sdcard_text))
					.setText(checkBoxText);
			CheckBox sd_check_box = ((CheckBox) view
					.findViewById(R.id.sdcard_check_box));
			sd_check_box.setChecked(DownloadManager.getDownloadToSdCard());
			sd_check_box.setOnCheckedChangeListener(this);

			view.findViewById(R.id.internal_checkbox_holder).setVisibility(
					View.VISIBLE);

			((TextView) view.findViewById(R.id.internal_text))
					.setText(StringManager
							.getString(StringManager.ID.download_to_internal));
			CheckBox internal_check_box = ((CheckBox) view
					.findViewById(R.id.internal_check_box));
			internal_check_box.setChecked(!DownloadManager
					.getDownloadToSdCard());
			internal_check_box.setOnCheckedChangeListener(this);
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
		// requestFeature has to run before the dialog's content is set, so it is done here, while
		// the dialog is being created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	public void setNegativeListener(OnPopupClickListener listener) {
		negativeListener = listener;

	}

	public void setPositiveListener(OnPopupClickListener listener) {
		positiveListener = listener;
	}

	public void setDismissedListener(OnDismissedListener listener) {
		dismissedListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popup_bg:
			// Dismiss the popup
			if (getActivity() != null)
				getActivity().onBackPressed();
			break;
		case R.id.popup_negative_text:
			// The activity's back handling runs before the listener, so a listener that opens
			// another popup does so after this one's back press.
			if (negativeButton != null) {
				if (getActivity() != null)
					getActivity().onBackPressed();
				if (negativeListener != null)
					negativeListener.onClick(v);
			}
			break;
		case R.id.popup_positive_text:
			if (positiveButton != null) {
				if (getActivity() != null)
					getActivity().onBackPressed();
				if (positiveListener != null)
					positiveListener.onClick(v);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Runs on destroy, however the popup was closed.
		if (dismissedListener != null)
			dismissedListener.onDismissed();
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Changing one check box changes the other one, which would call back
		// here again. Ignore that second call.
		if (loopStopper) {
			loopStopper = false;
			return;
		} else {
			loopStopper = true;
		}

		// Trace: checking the SD box stores SD as the target and unchecks the internal box; that
		// uncheck calls back here, finds loopStopper true, clears it and returns.
		if (buttonView.getId() == R.id.sdcard_check_box) {
			DownloadManager.setDownloadToSdCard(getActivity(), isChecked);
			((CheckBox) view.findViewById(R.id.internal_check_box))
					.setChecked(!isChecked);
		} else if (buttonView.getId() == R.id.internal_check_box) {
			// The internal box stores the opposite of its own state and sets the SD box to the
			// opposite as well.
			DownloadManager.setDownloadToSdCard(getActivity(), !isChecked);
			((CheckBox) view.findViewById(R.id.sdcard_check_box))
					.setChecked(!isChecked);
		}
	}

	/**
	 * Clears all three shared listeners so a later popup cannot call back into an earlier caller.
	 */
	public static void resetListeners() {
		negativeListener = null;
		positiveListener = null;
		dismissedListener = null;
	}
}
