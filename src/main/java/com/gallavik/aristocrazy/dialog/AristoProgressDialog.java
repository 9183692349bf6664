/*
 * Shows a spinning wheel with the message, with no title and no buttons, and cannot be cancelled;
 * createAndShow first dismisses whatever dialog holds the default tag.
 */
package com.gallavik.aristocrazy.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.aristocrazy.R;
import com.gallavik.aristocrazy.views.AristoSpinningWheel;

public class AristoProgressDialog extends AristoDialog<AristoProgressDialog> {

	public static AristoProgressDialog createAndShow(FragmentManager fragmentManager, String message) {
		dismissPreviousDialog(fragmentManager);
		return new AristoProgressDialog().setMessage(message).setClosable(false).show(fragmentManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null title makes refresh hide the title view, replacing the app_name title.
		setTitle(null);
	}

	@Override
	protected View getContentView() {
		// Text comes from state.contentText, so the message comes back after recreation.
		ViewGroup v = ((ViewGroup) View.inflate(getActivity(), R.layout.dialog_partial_progress_content, null));
		((ImageView) v.findViewById(R.id.progressWheel)).setImageDrawable(new AristoSpinningWheel(getActivity()));
		((TextView) v.findViewById(R.id.progressText)).setText(state.contentText);
		return v;
	}
}
