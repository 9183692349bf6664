package com.gallavik.aristocrazy;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.gallavik.aristocrazy.base.BaseActivity;
import com.gallavik.aristocrazy.base.State;
import com.gallavik.aristocrazy.dialog.AristoProgressDialog;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.base.MeetsListener;

/**
 * Handles both creating and editing an account. Edit mode is chosen by the ARG_UPDATING_ACCOUNT
 * extra, and its fields are prefilled from State.customer.
 */
public class ActivityCreateEditAccount extends BaseActivity implements
		View.OnClickListener, Validator.ValidationListener {

	@Required(order = 1, messageResId = R.string.validation_required)
	private EditText name;
	
	@Required(order = 2, messageResId = R.string.validation_required)
	private EditText surname;
	
	@Required(order = 3, messageResId = R.string.validation_required)
	@Email(order = 4, messageResId = R.string.validation_email)
	private EditText email;
	
	@Required(order = 5, messageResId = R.string.validation_required)
	private EditText nif;
	
	@Password(order = 6, messageResId = R.string.validation_required)
	@TextRule(order = 7, minLength = 6, messageResId = R.string.validation_password_too_short)
	private EditText password;
	
	@ConfirmPassword(order = 8, messageResId = R.string.validation_passwords_dont_match)
	private EditText passwordConfirmation;

	private View passwordContainer;

	private CheckBox changePass;

	private Button nextButton;

	private Validator validator;

	private MeetsCustomer creatingCustomer; // If not null, customer is being created

	/**
	 * Key of the argument that allows to know if we're updating the account or not
	 */
	public static final String ARG_UPDATING_ACCOUNT = "ARG_UPDATING_ACCOUNT";
	/**
	 * Stays false, meaning create mode, when there are no extras or the key is absent.
	 */
	private boolean updatingAccount = false;

	private static final String ARG_CREATING_CUSTOMER = "ARG_CREATING_CUSTOMER";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_edit_account);
		initFromBundle();
		setupUi();

		validator = new Validator(this);
		validator.setValidationListener(this);

		// The model being saved is kept in the data fragment so it outlives activity recreation.
		// If one is found, the save is still pending, so the listener is re-attached and the
		// result reaches this new instance.
		creatingCustomer = (MeetsCustomer)getDataFragment().get(ARG_CREATING_CUSTOMER);
		if (creatingCustomer != null)
			waitForProgress();
	}

	private void initFromBundle(){
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null)
			updatingAccount = bundle.getBoolean(ARG_UPDATING_ACCOUNT);
	}

	@Override
	public String getViewName() {
		// Reads the extras again so the title does not depend on onCreate having already run
		// initFromBundle.
		initFromBundle();
		return updatingAccount ? 
				getString(R.string.title_activity_editAccount) : 
					super.getViewName();
	}

	private void setupUi() {

		name = (EditText)findViewById(R.id.name);
		surname = (EditText)findViewById(R.id.surname);
		email = (EditText)findViewById(R.id.email);
		nif = (EditText)findViewById(R.id.nif);
		
		password = (EditText)findViewById(R.id.password);
		passwordConfirmation = (EditText)findViewById(R.id.confirm_password);

		changePass = (CheckBox)findViewById(R.id.changePassword);
		passwordContainer = findViewById(R.id.passwordContainer);
		
		nextButton = (Button)findViewById(R.id.nextButton);

		if (updatingAccount){
			fillFromCustomer(State.customer);
			setActionBarTitle(getString(R.string.title_activity_editAccount), false);
		}else{
			// In create mode a password is mandatory, so the password fields are always shown and
			// the change-password toggle is hidden. In edit mode the checkbox listener below shows
			// or hides them.
			changePass.setVisibility(View.GONE);
			passwordContainer.setVisibility(View.VISIBLE);
			nextButton.setText(R.string.createAccount);
		}
		
		nextButton.setOnClickListener(this);
		
		changePass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					passwordContainer.setVisibility(View.VISIBLE);
				else
					passwordContainer.setVisibility(View.GONE);
			}
		});
	}

	private void fillFromCustomer(MeetsCustomer customer) {
		name.setText(customer.getFirstName());
		surname.setText(customer.getLastName());
		email.setText(customer.getEmail());
		nif.setText(customer.getVatNumber());
	}

	@Override
	protected void onDestroy() {
		// Detaches the listener so a pending save does not call back into a destroyed activity.
		// The copy in the data fragment lets the next instance attach again.
		noLongerWaitProgress();
		super.onDestroy();
	}


	private void waitForProgress() {
		creatingCustomer.await(customerListener);
	}

	private void noLongerWaitProgress() {
		if (creatingCustomer!=null)
			creatingCustomer.noLongerWait(customerListener);
	}

	@Override
	public void onClick(View v) {
		validator.validate();
	}

	@Override
	public void onValidationSucceeded() {
		
		// Always builds a new model from the form. The previous reference is replaced and not
		// reused.
		creatingCustomer = createCustomer();

		String dialogMessage = getString(R.string.creatingAccount);
		if (updatingAccount){
			// When we save a customer with a given id => updates the customer with that id
			// instead of creating a new one 
			creatingCustomer.setId(State.customer.getId());
			dialogMessage = getString(R.string.updatingAccount);
		}
		creatingCustomer.save();

		waitForProgress();
		
		AristoProgressDialog.createAndShow(getSupportFragmentManager(), dialogMessage);
		getDataFragment().set(ARG_CREATING_CUSTOMER, creatingCustomer); // If orientation changes, we don't want to create it 2 times so we save the model
	}


	/**
	 * POJO listener that is called when something changes within the customer 
	 */
	private MeetsListener<MeetsCustomer> customerListener = new MeetsListener<MeetsCustomer>() {

		@Override
		public void onDone(MeetsCustomer model) {
			
			MeetsCustomer modelToRelogin = model;
			if (updatingAccount){
				// In edit mode, the object handed to silentLogin is the one returned by
				// shallowCopyFrom on the current global customer, not the bare response model.
				modelToRelogin = State.customer.shallowCopyFrom(model);
			}
			
			modelToRelogin.setPassword(null); // Reset password so that when logging in the next time it doesn't appear
			ActivityLogin.silentLogin(getApplicationContext(), modelToRelogin);
			
			finish();
		}
	
		@Override
		public void onFail(MeetsCustomer model, Exception e) {}
	
		@Override
		public void onAlways(MeetsCustomer model, Exception e) {
			// Runs for both success and failure. It removes the stored model so a later recreation
			// does not wait on a save that has already finished.
			noLongerWaitProgress();
			AristoProgressDialog.dismissPreviousDialog(getSupportFragmentManager());
			getDataFragment().remove(ARG_CREATING_CUSTOMER);
		}
		
	};

	/**
	 * Creates a customer model from this view's information
	 * @return a new customer that contains firstname, lastname, email and password (if needed)
	 */
	private MeetsCustomer createCustomer(){
		
		MeetsCustomer customer = Meets.customer();
		
		// Text fields are trimmed. The password below is sent as typed, so leading and trailing
		// spaces stay part of it.
		customer.setEmail(String.valueOf(email.getText()).trim())
		.setFirstName(String.valueOf(name.getText()).trim())
		.setLastName(String.valueOf(surname.getText()).trim())
		.setVatNumber(String.valueOf(nif.getText()).trim());
		
		if (sendNewPassword())
			customer.setPassword(String.valueOf(password.getText()));
		
		return customer;
	}
	
	/**
	 * In the case of an account being created, the password needs to be send 
	 * In the case of an account being updated, the password only need to be send if it's been checked for changing
	 * @return true if the password has to be sent
	 */
	private boolean sendNewPassword() {
		// Create mode always returns true. Edit mode returns true only when changePass is checked,
		// so an unchecked box leaves the password unset in the saved model.
		return !updatingAccount || changePass.isChecked();
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();
		
		// Only EditText can show an inline error. Any other failing view falls back to a toast.
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}	

	

}
