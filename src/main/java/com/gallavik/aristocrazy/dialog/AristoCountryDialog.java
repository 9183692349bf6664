/*
 * Shows a dialog that cannot be cancelled and lists the countries from a string array resource,
 * each entry split into a code and a display name. A tap stores "1" or "2" under "country" in the
 * "AristoPreferences" file, keeps the code as result extras, and then hands off to the base click
 * handling, which tells the parent listener and dismisses. createAndShow must run before any
 * click, because onClick reads the static context it sets.
 */
package com.gallavik.aristocrazy.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.aristocrazy.R;

public class AristoCountryDialog extends AristoDialog<AristoCountryDialog> {

	/**
	 * Static, so every instance shares it; onClick reads it, and it is null unless createAndShow
	 * has run first.
	 */
	private static Context context;

	public static AristoCountryDialog createAndShow(FragmentManager fragmentManager, Context inContext) {
		context = inContext;
		dismissPreviousDialog(fragmentManager);
		return new AristoCountryDialog().setClosable(false).show(fragmentManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so it replaces the base STYLE_NO_TITLE.
		setStyle(DialogFragment.STYLE_NO_FRAME, this.getTheme());
		// Replaces the app_name title set by super.onCreate; refresh does nothing here because ui
		// is still null.
		setTitle(this.getString(R.string.select_country));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The wrapper comes from the base R.layout.dialog, which super.onCreateView has already
		// inflated, as it has filled ui.
		v.findViewById(R.id.dialogInternalWrapper)
			.setBackgroundColor(Color.TRANSPARENT);
		ui.titleTextView.setTextColor(getResources().getColor(R.color.gold1));
		ui.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
			.getDimensionPixelSize(R.dimen.textSize_xxlarge));
		ui.mainView.setPadding(0, this.getResources()
			.getDimensionPixelSize(R.dimen.initial_country_dialog_offset_top), 0, 0);
		return v;
	}

	@Override
	protected View getContentView() {
		ViewGroup v = ((ViewGroup) View.inflate(getActivity(), R.layout.dialog_partial_select_country_content, null));

		String[] countries = getResources().getStringArray(R.array.supported_countries);
		String countryCodeSeparator = getString(R.string.country_code_separator_pattern);
		// An entry of a code, the separator and a name becomes a view with the name as text and
		// the code as tag; split treats the separator as a regex, and an entry without it throws
		// ArrayIndexOutOfBoundsException at codeAndName[1].
		for (int i = 0; i < countries.length; i++) {
			String country = countries[i];
			TextView countryView = (TextView) View.inflate(getActivity(), R.layout.dialog_partial_select_country_item, null);
			String[] codeAndName = country.split(countryCodeSeparator);
			countryView.setText(codeAndName[1]);
			countryView.setTag(codeAndName[0]);
			countryView.setOnClickListener(this);

			// Separators go only between items, so 3 countries give 2 separators.
			v.addView(countryView);
			//Separator
			if (i + 1 < countries.length)
				v.addView(View.inflate(getActivity(), R.layout.dialog_partial_select_country_item_separator, null));
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		String countryCode = (String) v.getTag();

		SharedPreferences preferences = context.getSharedPreferences("AristoPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Only "ES" maps to "1"; any other code maps to "2".
		if (countryCode.equals("ES")) {
			editor.putString("country", "1");
		} else {
			editor.putString("country", "2");
		}
		editor.apply();

		resultExtras = countryCode;
		// The base onClick casts the tag to Integer, so leaving the String code would throw
		// ClassCastException; the listener receives 0 as whichButton.
		v.setTag(0); //Pass to super a no-interesting value (in this context) as tag to not use it
		super.onClick(v);
	}

	@Override
	public String getResultExtras() {
		// Null until a country has been clicked.
		return (String) resultExtras;
	}
}
