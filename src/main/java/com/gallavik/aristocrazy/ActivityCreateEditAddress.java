/*
 * Builds and saves an address, either a new one or, when one is passed in the intent extras, an
 * update to an existing one. The Saripaar annotations check the fields in order, and the region is
 * picked in ActivityProvinces. A successful check builds a MeetsAddress and saves it through
 * State.customer.saveAddress. The activity then listens for the result with meetsListener while a
 * progress dialog shows. The pending save and the chosen province are kept in the data fragment so
 * that onCreate can pick them up again when the activity is recreated.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.gallavik.aristocrazy.ActivityProvinces.Province;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.Config;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.meets.models.base.MeetsModel;
import com.gallavik.meets.utils.StringUtils;
import com.gallavik.utils.ActivityUtils;

import java.io.IOException;
import java.util.List;

public class ActivityCreateEditAddress extends BaseActivity implements View.OnClickListener,
		Validator.ValidationListener {

	public static final String ARG_ADDRESS_TO_EDIT = "ARG_ADDRESS_TO_EDIT";

	/**
	 * Data fragment keys: one for the model returned by the pending save, and one for the Province
	 * chosen in the picker.
	 */
	private static final String ARG_MODEL_TO_WAIT_FOR = "ARG_MODEL_TO_WAIT_FOR";
	private static final String ARG_SELECTED_REGION = "ARG_SELECTED_REGION";

	@Required(order = 1, messageResId = R.string.validation_required)
	private EditText name;

	@Required(order = 2, messageResId = R.string.validation_required)
	private EditText surname;

	@Required(order = 3, messageResId = R.string.validation_required)
	private EditText phone;

	@Required(order = 4, messageResId = R.string.validation_required)
	private EditText street;

	@Required(order = 5, messageResId = R.string.validation_required)
	private EditText country;

	@Required(order = 6, messageResId = R.string.validation_required)
	private EditText city;

	/**
	 * The region is a plain TextView filled only from a Province, so a failed Required check here
	 * goes to the toast branch of onValidationFailed.
	 */
	@Required(order = 7, messageResId = R.string.validation_required)
	private TextView region;

	@Required(order = 8, messageResId = R.string.validation_required)
	private EditText postalCode;

	private CheckBox isDefaultShippingAddress;

	private CheckBox isDefaultBillingAddress;

	private Button nextButton;

	private Validator validator;

	/**
	 * Set when a save starts or restored in onCreate; the field is not cleared in onAlways, only
	 * the data fragment entry is.
	 */
	private MeetsModel modelToWaitFor; // If not null, an address is being saved in the cloud

	/**
	 * Code for starting an activity for results with {@link ActivityProvinces}
	 */
	private static final int PROVINCE_REQUEST_CODE = 1;

	/**
	 * Parsed lazily, and only when an existing address is filled in, to find the province matching
	 * its region id.
	 */
	private List<Province> provinces;

	private MeetsAddress addressToEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);

		initFromBundle();
		setupUi();

		validator = new Validator(this);
		validator.setValidationListener(this);
		
		// Runs after setupUi, so a province picked before recreation overrides the one filled from
		// addressToEdit; the tag carries the Province that createAddress reads.
		Province p = (Province)getDataFragment().get(ARG_SELECTED_REGION);
		if (p!=null){
			region.setText(p.code);
			region.setTag(p);
		}

		// Reattaches the listener to a save started before recreation instead of starting a second
		// one.
		modelToWaitFor = (MeetsModel)getDataFragment().get(ARG_MODEL_TO_WAIT_FOR);
		if (modelToWaitFor != null)
			waitForProgress();
	}


	private void initFromBundle() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			addressToEdit = (MeetsAddress)bundle.getSerializable(ARG_ADDRESS_TO_EDIT);
		}
	}

	@Override
	public String getViewName() {
		// Re-reads the extras so the title choice does not depend on onCreate having set
		// addressToEdit first.
		initFromBundle();
		return addressToEdit != null ?
				getString(R.string.title_activity_editAddress) :
				super.getViewName();
	}

	private void setupUi() {

		// Hides every view under the content root tagged with the noNeeded string, before the
		// fields are looked up.
		hideUnnecesaryFields();

		name = (EditText)findViewById(R.id.name);
		surname = (EditText)findViewById(R.id.surname);
		phone = (EditText)findViewById(R.id.phone);

		street = (EditText)findViewById(R.id.address);
		country = (EditText)findViewById(R.id.country);
		// Prefilled from Config, so its Required rule passes unless the user clears it;
		// createAddress sends Config.country_code, not this text.
		country.setText(Config.country_name);
		city = (EditText)findViewById(R.id.city);
		region = (TextView)findViewById(R.id.region);


		postalCode = (EditText)findViewById(R.id.postalCode);
		isDefaultBillingAddress = (CheckBox)findViewById(R.id.isDefaultBilling);
		isDefaultShippingAddress = (CheckBox)findViewById(R.id.isDefaultShipping);

		isDefaultShippingAddress.setVisibility(View.VISIBLE);
		isDefaultBillingAddress.setVisibility(View.VISIBLE);


		// Opens the province picker; its answer arrives in onActivityResult under
		// PROVINCE_REQUEST_CODE.
		region.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityCreateEditAddress.this, ActivityProvinces.class);
				startActivityForResult(i, PROVINCE_REQUEST_CODE);
			}
		});

		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setText(getString(R.string.accept));

		nextButton.setOnClickListener(this);
		
		// Actually fill the information, now that everything is loaded
		fillFromAddress(addressToEdit);
		// fillFromAddress does nothing for null, so a new address starts empty apart from the
		// country.
		if (addressToEdit!=null)
			setActionBarTitle(getString(R.string.title_activity_editAddress), false);
	}


	private void hideUnnecesaryFields() {
		List<View> unneededViews = ActivityUtils.findViewsByTag(
				(ViewGroup)findViewById(android.R.id.content), 
				getString(R.string.noNeededWhenCreatingOrEditingAddressTag));

		for (View view : unneededViews)
			view.setVisibility(View.GONE);
	}


	private void fillFromAddress(MeetsAddress address) {
		if (address != null) {
			
			// The Jackson parse reads the raw JSON resource; an IOException is rethrown unchecked
			// and ends the activity.
			if (provinces == null){
				// Load the provinces at the same time as we fill the info
				// So that we don't need them before that
				try {
					provinces = new ObjectMapper().readValue(
							getResources().openRawResource(Config.provinces_file_id), 
							new TypeReference<List<ActivityProvinces.Province>>() {});
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			
			name.setText(address.getFirstName());
			surname.setText(address.getLastName());
			phone.setText(address.getTelephone());
			street.setText(address.getStreet());
			city.setText(address.getCity());
			
			// Get the province by its id
			
			for (Province province : provinces){
				if (province.region_id == address.getRegionId()){
					region.setText(province.code);
					region.setTag(province);
				}
			}
			
			postalCode.setText(address.getPostCode());
			
			// An address that is already the default keeps its box checked and disabled, so it
			// cannot be unset from this form.
			isDefaultBillingAddress.setChecked(address.isDefaultBilling());
			isDefaultBillingAddress.setEnabled(!address.isDefaultBilling());
			
			isDefaultShippingAddress.setChecked(address.isDefaultShipping());
			isDefaultShippingAddress.setEnabled(address.isDefaultShipping() == false);
		}
	}

	@Override
	protected void onDestroy() {
		noLongerWaitProgress();
		super.onDestroy();
	}

	private void waitForProgress() {
		modelToWaitFor.await(meetsListener);
	}

	private void noLongerWaitProgress() {
		if (modelToWaitFor != null)
			modelToWaitFor.noLongerWait(meetsListener);
	}

	@Override
	public void onClick(View v) {
		validator.validate();
	}

	@Override
	public void onValidationSucceeded() {

		// The region's text and tag are always set together, so passing the Required check on
		// region means the Province cast in createAddress is non-null.
		MeetsAddress creatingAddress = createAddress();

		String dialogMessage = getString(R.string.creatingAddress);
		if (addressToEdit != null) {
			// Giving the model the existing id makes the save update that address instead of
			// creating a new one.
			creatingAddress.setId(addressToEdit.getId());
			dialogMessage = getString(R.string.updatingAddress);
		}

		AristoProgressDialog.createAndShow(getSupportFragmentManager(),
				dialogMessage);

		// saveAddress returns the model to listen on; it is also stored so that a recreated
		// activity waits on the same save.
		modelToWaitFor = State.customer.saveAddress(creatingAddress);
		waitForProgress();
		
		getDataFragment().set(ARG_MODEL_TO_WAIT_FOR, modelToWaitFor);
	}

	/**
	 * POJO listener that is called when something changes within the meets model
	 * that is being saved
	 */
	private MeetsListener<MeetsModel> meetsListener = new MeetsListener<MeetsModel>() {

		@Override
		public void onDone(MeetsModel model) {
			// Saves the updated State.customer to local storage, then closes the form.
			ActivityLogin.silentLogin(getApplicationContext(), State.customer);
			finish();
		}

		@Override
		public void onFail(MeetsModel model, Exception e) {
		}

		@Override
		public void onAlways(MeetsModel model, Exception e) {
			// Runs after success and failure alike, so the dialog always closes; onFail is empty,
			// so a failed save just leaves the form open for another try.
			noLongerWaitProgress();
			AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
			getDataFragment().remove(ARG_MODEL_TO_WAIT_FOR);
		}
	};

	private MeetsAddress createAddress(){

		MeetsAddress address = Meets.address();
		Province province = (Province) region.getTag();

		address.setFirstName(String.valueOf(name.getText()))
		.setLastName(String.valueOf(surname.getText()))
		.setCountryId(Config.country_code)
		.setStreet(String.valueOf(street.getText()))
		.setCity(String.valueOf(city.getText()))
		.setRegionId(province.region_id).setRegion(province.code)
		.setPostCode(String.valueOf(postalCode.getText()))
		.setTelephone(String.valueOf(phone.getText()))
		.setDefaultBilling(isDefaultBillingAddress.isChecked())
		.setDefaultShipping(isDefaultShippingAddress.isChecked());

		return address;
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		if (failedView instanceof EditText) {
			failedView.requestFocus();

			((EditText) failedView).setError(message);
		} else {
			if (failedView instanceof TextView) {
				// Adds the view's hint as a prefix: a hint of "Region" gives "Region: " followed
				// by the rule's message, and an empty hint leaves the message as is.
				String hint = StringUtils.safeValueOf(((TextView) failedView).getHint());
				if (hint.length() > 0)
					message = hint + ": " + message;
			}

			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PROVINCE_REQUEST_CODE:
			// A cancelled picker leaves the current region as it is; a chosen one is also stored
			// so that onCreate restores it after recreation.
			if (resultCode == RESULT_OK && data != null) {
				Province province = (Province) data.getExtras().getSerializable(ActivityProvinces.RESULT_PROVINCE);
				
				region.setText(province.code);
				region.setTag(province);
				
				getDataFragment().set(ARG_SELECTED_REGION, province);
			}
			break;
		}
	}

}
