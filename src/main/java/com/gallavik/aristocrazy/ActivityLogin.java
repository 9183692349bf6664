package com.gallavik.aristocrazy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.config.LocalData;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.base.MeetsListener;

public class ActivityLogin extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private static final String ARG_ALLOW_GUEST = "ARG_ALLOW_GUEST";

	private static final String ARG_IN_PROGRESS = "IN_PROGRESS";

	private EditText email;
	private EditText password;
	private CheckBox guestCheck;
	
	private boolean inProgress = false;
	private boolean allowGuest = true;

	public static void logoutCurrentCustomer(Context context){
		
		// Reset the customer and other global data
		State.customer = Meets.customer();
		
		// Clears the persisted customer and wishlist as well as the in-memory state.
		LocalData.saveCustomerData(context, null);
		LocalData.saveWishlist(context, null);
		
		State.wishlist.reset();
	}

	/**
	 * Attaches the given customer to the global state and saves it in local storage
	 */
	public static void silentLogin(Context context, MeetsCustomer customer){
		
		State.customer = customer;
		LocalData.saveCustomerData(context, customer);
	}


	public static boolean isLoggedIn(){
		return !State.customer.isNew();
	}

	/**
	 * @param activityWaitingResult The activity that will get results from the login activity (if needed)
	 * @param requestCode The request code for wanting results (must be unique in the calling activity)
	 * @return true if the customer is already logged in
	 */
	public static boolean askForLoginIfNeeded(Activity activityWaitingResult, int requestCode){
		// When this returns false, the outcome arrives later in onActivityResult with the given
		// requestCode.
		if (isLoggedIn()){
			return true;
		}else{
			Intent i = new Intent(activityWaitingResult, ActivityLogin.class);
			activityWaitingResult.startActivityForResult(i, requestCode);
			return false;
		}
	}

	/**
	 * @param fragmentWaitingResult The fragment that will get results from the login activity (if needed)
	 * @param requestCode The request code for wanting results (must be unique in the calling activity)
	 * @return true if the customer is already logged in
	 */
	public static boolean askForLoginIfNeeded(Fragment fragmentWaitingResult, int requestCode){
		if (isLoggedIn()){
			return true;
		}else{
			// Starting from the fragment delivers the result to the fragment's own
			// onActivityResult.
			Intent i = new Intent(fragmentWaitingResult.getActivity(), ActivityLogin.class);
			fragmentWaitingResult.startActivityForResult(i, requestCode);
			return false;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.activity_login);

		Bundle params = getIntent().getExtras();
		if (params != null) {
			// Guest checkout is offered unless the caller passes ARG_ALLOW_GUEST set to false.
			allowGuest = params.getBoolean(ARG_ALLOW_GUEST, true);
		}

		setupUi();

		// The login request runs on the global State.customer, so only the in-progress flag needs
		// saving. Re-attaching the listener to State.customer resumes the wait.
		if (savedInstanceState != null && savedInstanceState.getBoolean(ARG_IN_PROGRESS))
			waitForProgress();
	}

	private void setupUi() {
		email = (EditText)findViewById(R.id.email);
		password = (EditText)findViewById(R.id.password);
		guestCheck = (CheckBox)findViewById(R.id.continueAsGuest);
		guestCheck.setOnCheckedChangeListener(this);

		findViewById(R.id.createAccountText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityLogin.this, ActivityCreateEditAccount.class);
				startActivity(i);
				// Finishes without calling setResult, so a caller waiting for a result receives
				// RESULT_CANCELED.
				finish();
			}
		});

		findViewById(R.id.loginButton).setOnClickListener(this);

		if (!allowGuest)
			guestCheck.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		noLongerWaitProgress();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_IN_PROGRESS, inProgress);
	}

	private void waitForProgress() {
		inProgress = true;
		State.customer.await(customerListener);
	}

	private void noLongerWaitProgress() {
		inProgress = false;
		// Called unconditionally, including from onDestroy when no login is pending.
		State.customer.noLongerWait(customerListener);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		if (checked){
			email.setEnabled(false);
			password.setEnabled(false);
		}else{
			email.requestFocus();
			email.setEnabled(true);
			password.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Guest mode and a successful login both return RESULT_OK with no data, so the result code
		// alone cannot tell them apart.
		if (guestCheck.isChecked()){
			setResult(RESULT_OK);
			finish();
		}else{
			AristoProgressDialog.createAndShow(getSupportFragmentManager(), getString(R.string.loggingIn));
			
			// Fetches the customer by email and password, then fetches its addresses. The address
			// call waits for the previous call and is made with forceNextCacheToBe(false).
			State.customer.fetchByEmailAndCheckPassword( String.valueOf(email.getText()), String.valueOf(password.getText()) ).
			nextWaitForPrevious().
			forceNextCacheToBe(false).
			fetchAddresses();
			
			waitForProgress();
		}
	}

	/**
	 * POJO listener that is called when something changes within the customer 
	 */
	class CustomerModelListener implements MeetsListener<MeetsCustomer> {

		@Override
		public void onDone(MeetsCustomer model) {
			setResult(RESULT_OK);
			// Only a real login stores the customer locally here. The guest path in onClick does
			// not.
			LocalData.saveCustomerData(getApplicationContext(), model);
			finish();
		}

		@Override
		public void onFail(MeetsCustomer model, Exception e) {
			model.ignoreGlobalListener();
			Toast.makeText(ActivityLogin.this, getString(R.string.loginFailed), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onAlways(MeetsCustomer model, Exception e) {
			noLongerWaitProgress();
			AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
		}

	}

	private CustomerModelListener customerListener = new CustomerModelListener();

}
