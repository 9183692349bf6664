/*
 * A DialogFragment keeps its title, message, button string ids and optional data in a Serializable
 * State, which is saved to the bundle and restored in onCreate. UI holds view references only
 * between onCreateView and onDestroyView. Setters change state and call refresh, which rebuilds
 * the title, content and buttons only while views exist, so they can be chained before show. The
 * static helpers dismiss any dialog under the same tag before showing a new one. A button click
 * passes that button's string id to a parent OnDialogButtonClickListener and then dismisses;
 * subclasses override getContentView, and the generic parameter lets chained setters return the
 * subclass type.
 */
package com.gallavik.aristocrazy.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavik.aristocrazy.R;
import com.gallavik.aristocrazy.views.AristoButton;
import com.gallavik.utils.FragmentUtils;
import com.gallavik.utils.typefaced.TypefacedTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple and self-generating Dialog.
 */
public class AristoDialog<AristoDialogSubclass extends AristoDialog> extends DialogFragment implements View.OnClickListener {

	/**
	 * Used when no custom tag is given; show(FragmentManager) always uses it, so dialogs shown
	 * that way replace one another.
	 */
	private static final String DEFAULT_TAG = "__default__dialog__";
	private static final String BUNDLE_STATE = "BUNDLE_STATE";

	/**
	 * UI
	 */

	protected static class UI {
		//> UI XML sub-views
		public ViewGroup mainView;
		public TextView titleTextView;
		public ViewGroup contentContainerView;
		public ViewGroup buttonsContainerView;
	}

	/**
	 * Null before onCreateView and after onDestroyView; refresh checks for this.
	 */
	protected UI ui;

	/**
	 * State and results
	 */

	protected static class State implements Serializable {
		//> Content
		public String title;
		public String contentText;
		/**
		 * String resource ids in display order; each becomes a button tagged with its id.
		 */
		public List<Integer> buttons = new ArrayList<>();

		//> Other properties
		public Serializable data;
	}

	/**
	 * Replaced in onCreate when a saved bundle holds one.
	 */
	protected State state = new State();
	//...transient state...
	protected Object resultExtras;

	/**
	 * Methods
	 */

	public static AristoDialog getPreviousDialog(FragmentManager fragmentManager) {
		return getPreviousDialog(fragmentManager, null);
	}

	public static AristoDialog getPreviousDialog(FragmentManager fragmentManager, String customTag) {
		// A null tag maps to DEFAULT_TAG; a fragment of another type under that tag makes the cast
		// throw ClassCastException.
		return (AristoDialog) fragmentManager.findFragmentByTag(customTag == null ? DEFAULT_TAG : customTag);
	}

	public static void dismissPreviousDialog(FragmentManager fragmentManager) {
		dismissPreviousDialog(fragmentManager, null);
	}

	public static void dismissPreviousDialog(FragmentManager fragmentManager, String customTag) {
		AristoDialog dialog = getPreviousDialog(fragmentManager, customTag);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public static AristoDialog alert(FragmentManager fragmentManager, String content, int buttonText) {
		return alert(fragmentManager, null, content, buttonText);
	}

	public static AristoDialog alert(FragmentManager fragmentManager, String customTag, String content, int buttonText) {
		// Normalised so the dismiss and the show use the same tag.
		if (customTag == null) customTag = DEFAULT_TAG;
		dismissPreviousDialog(fragmentManager, customTag);
		AristoDialog dialog = new AristoDialog().setMessage(content).addButton(buttonText);
		dialog.show(fragmentManager, customTag);

		return dialog;
	}

	public static AristoDialog confirm(FragmentManager fragmentManager, String content, int buttonYesText, int buttonNoText) {
		return confirm(fragmentManager, null, content, buttonYesText, buttonNoText);
	}

	public static AristoDialog confirm(FragmentManager fragmentManager, String customTag, String content, int buttonYesText, int buttonNoText) {
		if (customTag == null) customTag = DEFAULT_TAG;
		dismissPreviousDialog(fragmentManager, customTag);
		// The listener tells yes from no by the resource id it receives; with cancelling off, the
		// user must press one of them.
		AristoDialog dialog = new AristoDialog().setMessage(content)
				.addButton(buttonYesText)
				.addButton(buttonNoText)
				.setClosable(false);
		dialog.show(fragmentManager, customTag);

		return dialog;
	}

	/**
	 * Lifecycle methods
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

		if (savedInstanceState != null) {
			// A restored state replaces whatever the setters put in; if the bundle has none, the
			// null check below makes a fresh one.
			state = (State) savedInstanceState.getSerializable(BUNDLE_STATE);
		}
		if (state == null) {
			state = new State();
		}
		// This runs on every onCreate, so a title set before show is replaced; subclasses call
		// setTitle after super.onCreate to change it.
		state.title = getString(R.string.app_name);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// A new holder on each view creation, because onDestroyView drops the old one.
		ui = new UI();

		//Search main layout elements
		ui.mainView = (ViewGroup) inflater.inflate(R.layout.dialog, container, false);

		ui.titleTextView = (TextView) ui.mainView.findViewById(R.id.dialogTitle);
		ui.contentContainerView = (ViewGroup) ui.mainView.findViewById(R.id.dialogContent);
		ui.buttonsContainerView = (ViewGroup) ui.mainView.findViewById(R.id.dialogButtons);

		//Refresh only the main layout elements
		refresh();

		//Return view
		return ui.mainView;
	}

	@Override
	public void onDestroyView() {
		//Keep a retained dialog from being dismissed when its view is destroyed
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);

		super.onDestroyView();

		// After this, setters only change state, and it is drawn on the next onCreateView.
		ui = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The whole state is saved, data included, which is why data must be Serializable.
		outState.putSerializable(BUNDLE_STATE, state);
	}

	/**
	 * UI custom methods
	 */

	private void refresh() {
		if (ui != null) {
			//Title
			if (state.title == null) {
				ui.titleTextView.setVisibility(View.GONE);
			} else {
				ui.titleTextView.setVisibility(View.VISIBLE);
				ui.titleTextView.setText(state.title);
			}
			//Content
			ui.contentContainerView.removeAllViews();
			// getContentView is called on every refresh while views exist, so each setter call
			// rebuilds the content view.
			ui.contentContainerView.addView(getContentView());

			//Buttons
			if (state.buttons.isEmpty()) {
				ui.buttonsContainerView.setVisibility(View.GONE);
			} else {
				ui.buttonsContainerView.setVisibility(View.VISIBLE);
				ui.buttonsContainerView.removeAllViews();
				// For example, confirm with a yes id A and a no id B makes two buttons in that
				// order, tagged A and B; the tag is the int passed to the listener.
				for (int buttonText : state.buttons) {
					AristoButton button = new AristoButton(getActivity());
					button.setMinWidth(this.getResources().getDimensionPixelOffset(R.dimen.min_dialog_button_with));

					button.setTypeface("Raleway", null);
					button.setText(getString(buttonText));
					button.setTag(buttonText);
					button.setOnClickListener(this);

					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					buttonParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.form_input_margin_small);
					buttonParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.form_input_margin_small);

					ui.buttonsContainerView.addView(button, buttonParams);
				}
			}
		}
	}

	/**
	 * Default content is the centred contentText.
	 */
	protected View getContentView() {
		//Really simple type, subclass and override this method for more complex styles
		TypefacedTextView tv = new TypefacedTextView(getActivity());
		tv.setTypeface("Raleway", null);
		tv.setText(state.contentText);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSize_large));

		return tv;
	}

	/**
	 * Setters
	 */

	public AristoDialogSubclass setTitle(String title) {
		state.title = title;
		refresh();
		// Unchecked cast; it holds only when the subclass passes itself as the type argument, as
		// AristoProgressDialog does.
		return (AristoDialogSubclass) this;
	}

	public AristoDialogSubclass setMessage(String contentText) {
		state.contentText = contentText;
		refresh();
		return (AristoDialogSubclass) this;
	}

	public AristoDialogSubclass addButton(int stringResourceId) {
		state.buttons.add(stringResourceId);
		refresh();
		return (AristoDialogSubclass) this;
	}

	public AristoDialogSubclass setClosable(boolean closable) {
		// When false, back presses and outside touches do not close the dialog.
		super.setCancelable(closable);
		return (AristoDialogSubclass) this;
	}

	/**
	 * Shows the dialog and returns itself.
	 */
	public AristoDialogSubclass show(FragmentManager fragmentManager) {
		// Always uses the default tag, whatever tag other dialogs use.
		super.show(fragmentManager, DEFAULT_TAG);
		return (AristoDialogSubclass) this;
	}

	@Override
	public void dismiss() {
		super.dismiss();

		// Null once the fragment is detached, in which case nothing more is removed.
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			// Removes whatever fragment still holds this dialog's own tag, default or custom.
			Fragment prev = fm.findFragmentByTag(getTag());
			if (prev != null) {
				fm.beginTransaction()
						.remove(prev)
						.commit(); //This line may cause "java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState" because the show and dismiss actions are not atomic
			}
		}
	}

	/**
	 * Getters
	 */

	public Object getResultExtras() {
		// Subclasses set this before calling super.onClick.
		return resultExtras;
	}

	public Serializable getData() {
		return state.data;
	}

	/**
	 * No refresh, because data is never displayed.
	 */
	public AristoDialogSubclass setData(Serializable data) {
		state.data = data;
		return (AristoDialogSubclass) this;
	}

	/**
	 * Listeners
	 */

	public interface OnDialogButtonClickListener {
		/**
		 * whichButton is the clicked button's string resource id, not its position.
		 */
		void onDialogButtonClick(AristoDialog aristoDialog, int whichButton);

	}

	@Override
	public void onClick(View v) {
		OnDialogButtonClickListener onDialogButtonClickListener = FragmentUtils.getParent(this, OnDialogButtonClickListener.class);
		if (onDialogButtonClickListener != null) {
			// Needs an Integer tag; a subclass with other tags must replace them first.
			onDialogButtonClickListener.onDialogButtonClick(this, (Integer)v.getTag());
		}
		// Dismisses even when no parent listener is found.
		dismiss();
	}
}
