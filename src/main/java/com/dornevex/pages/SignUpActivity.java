/*
 * Runs account sign-up: a form of name, email, postal code, loyalty flag and home store is
 * checked, then sent to the account service, and on success the returned details are saved and the
 * play screen opens. onCreate wires the views and asks for the store list, which fills the spinner
 * with a trailing prompt entry. The location client connects in onStart; onConnected stores the
 * last known location in currentLocation, which both the store-list handler and the submit handler
 * read. If the store list arrives before a location, the prompt stays selected and no later
 * location changes that choice.
 */
package com.dornevex.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dornevex.Util;
import com.dornevex.net.API;
import com.dornevex.net.AccountService;
import com.dornevex.net.json.replies.BaseReply;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.RegisterResponse;
import com.dornevex.net.json.replies.Store;
import com.dornevex.net.json.requests.RegisterRequest;
import com.dornevex.pages.discount.DiscountActivity;
import com.dornevex.views.AlertDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.dorririx.android.utils.HelperTextUtils;
import com.dorririx.android.utils.Logger;
import com.dorririx.android.utils.Utils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Sign-Up Activity that handles the account registration process for the application.
 * When successful at registering a user, the activity stores the account details and
 * opens PlaynowActivity.
 */
public class SignUpActivity extends BaseActivity implements
                                                 GooglePlayServicesClient.ConnectionCallbacks,
                                                 GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Holds every store name plus a prompt entry in the last slot; validation requires a real
     * store, and the chosen item's text is sent as the store.
     */
    private Spinner                            c21StoreSelect;
    private CheckBox                           loyaltyCheckbox;
    private EditText                           email;
    private EditText                           firstName;
    private EditText                           lastName;
    private EditText                           postalCode;
    /**
     * These markers are shown by validateFormFields beside each field that fails its check and
     * hidden again once it passes.
     */
    private TextView                           emailReq;
    private TextView                           firstNameReq;
    private TextView                           lastNameReq;
    private TextView                           postalCodeReq;
    private TextView                           c21StoreSelectReq;
    /**
     * Filled by storeSuccessListener in the same order as storeNames, so an index into this array
     * is also the spinner position of that store.
     */
    private Store[]                            storeLocations;
    private String[]                           storeNames;
    private AccountService                     accountService;
    /**
     * Stays null until onConnected runs, and may still be null if no last location is known; while
     * null, requests carry no coordinates and no store is preselected.
     */
    private Location                           currentLocation;
    /**
     * Connected in onStart and disconnected in onStop, so a location can only arrive while the
     * activity is started.
     */
    private LocationClient                     googleClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        View.OnClickListener ocl;
        ImageView loyaltyInfo = (ImageView) findViewById(R.id.signup_loyaltyInfo);
        Button submit = (Button) findViewById(R.id.signup_submit);
        c21StoreSelect = (Spinner) findViewById(R.id.signup_c21Store);
        c21StoreSelectReq = (TextView) findViewById(R.id.signup_c21Store_req);
        firstName = (EditText) findViewById(R.id.signup_firstName);
        firstNameReq = (TextView) findViewById(R.id.signup_firstName_req);
        lastName = (EditText) findViewById(R.id.signup_LastName);
        lastNameReq = (TextView) findViewById(R.id.signup_LastName_req);
        email = (EditText) findViewById(R.id.signup_email);
        emailReq = (TextView) findViewById(R.id.signup_email_req);
        postalCode = (EditText) findViewById(R.id.signup_postal);
        postalCodeReq = (TextView) findViewById(R.id.signup_postal_req);
        loyaltyCheckbox = (CheckBox) findViewById(R.id.signup_c21statusCheckbox);

        // One listener variable is reused: first for the loyalty info icon, then for the submit
        // button.
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoyaltyInfoClicked();
            }
        };
        loyaltyInfo.setOnClickListener(ocl);
        // The dialog appears only when the box goes from checked to unchecked; it does not change
        // the box back, and checking the box shows nothing.
        loyaltyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!loyaltyCheckbox.isChecked()) {
                    AlertDialogFragment alertDialog = AlertDialogFragment
                            .newInstance(getString(R.string.signup_c21status_reconfirm),
                                         getString(R.string.signup_whoops), true, false, null);
                    showDialog(alertDialog);
                }
            }
        });
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        };
        submit.setOnClickListener(ocl);

        // The activity serves as both the connection callback and the failure listener; nothing
        // connects until onStart.
        googleClient = new LocationClient(this, this, this);
        // Both listeners are field initialisers, so they already exist here even though they are
        // declared lower in the class. The reply reaches exactly one of them.
        API.getStoreLocations(getRequestQueue(), storeSuccessListener, storeErrorListener);
        // Kept for onSubmitClicked, which sends both the first registration request and the retry
        // through it.
        accountService = Century21Application.getAccountService();

        TextView title = getActionbarTitle();
        title.setText(R.string.SIGN_UP);
        title.setVisibility(View.VISIBLE);
        this.getActionbarBack().setVisibility(View.VISIBLE);
        this.getActionbarBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY: a keyboard the user opened explicitly stays open.
        imm.hideSoftInputFromWindow(firstName.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any pause ends the activity, so leaving the screen and coming back starts from an empty
        // form instead of resuming this one.
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the back key and the action-bar back button always ask for
        // confirmation first. "Yes" opens StartupActivity with CLEAR_TOP, which clears activities
        // above an existing instance of it. The resulting pause then finishes this screen.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(SignUpActivity.this, StartupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setTitle(R.string.signup_incomplete);
        alertDialog.setMessage(R.string.signup_warning);
        alertDialog.show();
    }

    @Override
    protected void onStart() {
        // connect returns at once; the location arrives later through onConnected.
        super.onStart();
        // Connect the client.
        googleClient.connect();

    }

    @Override
    protected void onStop() {
        // Disconnecting the client invalidates it.
        googleClient.disconnect();
        super.onStop();
    }

    /**
     * Shows a dialog explaining the loyalty program.
     */
    private void onLoyaltyInfoClicked() {
        String msg = getResources().getString(R.string.signup_loyalty_info);
        showDialog(AlertDialogFragment.newInstance(msg, getString(R.string.signup_loyalty_c21status),
                                                   true, false, null));
    }

    /**
     * A method that attempts to handle and process the sign-up information to create an account.
     * If successful, the account details are saved and the user is sent to the playing activity.
     * A failed request is retried once without the location.
     */
    private void onSubmitClicked() {
        // A failed check has already shown its own dialog, so nothing is sent and no progress
        // dialog appears.
        if(!validateFormFields()) return;
        // The progress dialog stays up until a result branch hides it or onRegistrationSuccess
        // leaves the screen.
        showProgressDialog("Registering...");
        RegisterRequest registerRequest;
        // Coordinates go out only when onConnected produced a location before the user pressed
        // submit.
        if (currentLocation != null) {
            // getSelectedItem is safe to dereference here because validateFormFields rejected a
            // null selection and the prompt entry.
            registerRequest = new RegisterRequest(firstName.getText().toString(), lastName
                    .getText().toString(), postalCode.getText().toString(), loyaltyCheckbox
                    .isChecked(), email.getText().toString(),
                    c21StoreSelect.getSelectedItem().toString(), currentLocation.getLatitude(),
                    currentLocation.getLongitude());
        } else {
            registerRequest = new RegisterRequest(firstName.getText().toString(), lastName
                    .getText().toString(), postalCode.getText().toString(), loyaltyCheckbox
                    .isChecked(), email.getText().toString(), c21StoreSelect.getSelectedItem()
                    .toString());
        }
        accountService.register(registerRequest,
                new retrofit.Callback<BaseReply<RegisterResponse>>() {
                    boolean triedAgain = false;

                    @Override
                    public void success(BaseReply<RegisterResponse> registerResponseBaseReply,
                            Response response) {
                        // The outcome is read from the status code inside the reply body, so a
                        // call that reached the server can still end in the user-exists or generic
                        // error branch.
                        if (registerResponseBaseReply.getStatusCode() == API.ResponseCodes.SUCCESS
                                .val()) {
                            onRegistrationSuccess(registerResponseBaseReply.getResponse());
                        } else if (registerResponseBaseReply.getStatusCode() == API.ResponseCodes
                                .USER_ALREADY_EXISTS.val()) {
                            AlertDialogFragment dialog = AlertDialogFragment
                                    .newInstance(getString(R.string.error_user_exists));
                            showDialog(dialog);
                            hideProgressDialog(true);
                        } else {
                            AlertDialogFragment dialog = AlertDialogFragment
                                    .newInstance(getString(R.string.error_volley));
                            showDialog(dialog);
                            hideProgressDialog(true);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The retry is rebuilt from the current field values and never carries
                        // coordinates, whether or not the first request did. Any edits made while
                        // the first request was in flight are included.
                        RegisterRequest registerRequest = new RegisterRequest(firstName.getText()
                                .toString(),
                                lastName.getText().toString(), postalCode.getText().toString(),
                                loyaltyCheckbox.isChecked(), email.getText().toString(),
                                c21StoreSelect.getSelectedItem().toString());
                        // Success is handled exactly as on the first attempt, but a failure here
                        // is final: no further request is made.
                        accountService.register(registerRequest,
                                new retrofit.Callback<BaseReply<RegisterResponse>>() {
                                    @Override
                                    public void success(
                                            BaseReply<RegisterResponse> registerResponseBaseReply,
                                            Response response) {
                                        if (registerResponseBaseReply.getStatusCode() ==
                                                API.ResponseCodes.SUCCESS.val()) {
                                            onRegistrationSuccess(
                                                    registerResponseBaseReply.getResponse());
                                        } else if (registerResponseBaseReply.getStatusCode() ==
                                                API.ResponseCodes.USER_ALREADY_EXISTS.val()) {
                                            AlertDialogFragment dialog = AlertDialogFragment
                                                    .newInstance(
                                                            getString(R.string.error_user_exists));
                                            showDialog(dialog);
                                            hideProgressDialog(true);
                                        } else {
                                            AlertDialogFragment dialog = AlertDialogFragment
                                                    .newInstance(
                                                            getString(R.string.error_volley));
                                            showDialog(dialog);
                                            hideProgressDialog(true);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // The progress dialog is dismissed first so the error
                                        // dialog that follows is not hidden behind it.
                                        hideProgressDialog(true);
                                        // Without connectivity, the dialog's button also closes
                                        // the sign-up screen; with connectivity, a generic error
                                        // is shown, the error is logged and the user stays on the
                                        // form.
                                        if (!Util.checkInternet(SignUpActivity.this)) {
                                            AlertDialogFragment dialog = AlertDialogFragment
                                                    .newInstance(
                                                            getString(R.string.error_no_internet),
                                                            getString(
                                                                    R.string
                                                                            .error_no_internet_title),
                                                            true, false,
                                                            new DialogInterface
                                                                    .OnClickListener() {
                                                                @Override public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    dialog.dismiss();
                                                                    finish();
                                                                }
                                                            });
                                            showDialog(dialog);
                                        } else {
                                            AlertDialogFragment dialog = AlertDialogFragment
                                                    .newInstance(
                                                            getString(R.string.error_volley));
                                            showDialog(dialog);
                                            Logger.error(LOG_TAG,
                                                    "VolleyError (" + error.getClass().getName()
                                                            + "): "
                                                            + error
                                                            .getLocalizedMessage());
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Stores the token and loyalty card from the reply, plus the email and postal code trimmed
     * from the form. saveKeyChain runs only after all four values are set. The activity finishes
     * after starting PlaynowActivity, so back does not return to the form.
     */
    private void onRegistrationSuccess(RegisterResponse response) {
        /* Registration returns an access token, so the account details are stored right away */
        Century21Application.getInstance().saveAccessToken(response.token);
        Century21Application.getInstance().saveLoyaltyCard(response.loyaltycard);
        Century21Application.getInstance().saveEmail(email.getText().toString().trim());
        Century21Application.getInstance().saveZipcode(postalCode.getText().toString().trim());
        Century21Application.getInstance().saveKeyChain();
        Intent intent = new Intent(this, PlaynowActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Scrapes together all the necessary info to make the response intent and sets the result
     * flag.
     */
    private void onCouponGenerationSuccess(Coupon coupon) {
        Intent data = new Intent();
        data.putExtra(DiscountActivity.ARGS_COUPON, new Gson().toJson(coupon));
        hideProgressDialog();
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Checks to make sure that the form has its fields filled out properly.
     *
     * @return true if the form fields are valid, false otherwise
     */
    private boolean validateFormFields() {
        // Every check runs, with no early return, so every marker is updated. The first failure
        // sets its own message, and any later failure replaces it with manyErrorMsg. For example,
        // an invalid email alone yields "Invalid E-mail Address.", while an invalid email plus an
        // empty last name yields the general message.
        String errorMsg = null;
        String manyErrorMsg = "You must fill all fields to continue.";
        // Before the store list loads the spinner has no selection, which fails the store check
        // as the placeholder does.
        if (c21StoreSelect.getSelectedItem() == null) {
            c21StoreSelectReq.setVisibility(View.VISIBLE);
            // errorMsg is always null at this first check, so this branch always picks the
            // store-specific message.
            errorMsg = (errorMsg == null) ? "You must select a C21 Store." : manyErrorMsg;
        } else {
            String storeSelectName = c21StoreSelect.getSelectedItem().toString();
            // The prompt is recognised by its text, which is the same string resource
            // storeSuccessListener puts in the last slot.
            if (storeSelectName.equals(getString(R.string.signup_c21store))) {
                c21StoreSelectReq.setVisibility(View.VISIBLE);
                errorMsg = (errorMsg == null) ? "You must select a C21 Store." : manyErrorMsg;
            } else {
                c21StoreSelectReq.setVisibility(View.INVISIBLE);
            }
        }
        if (!HelperTextUtils.validateEmail(email.getText().toString(), null)) {
            emailReq.setVisibility(View.VISIBLE);
            errorMsg = (errorMsg == null) ? "Invalid E-mail Address." : manyErrorMsg;
        } else {
            emailReq.setVisibility(View.INVISIBLE);
        }
        // Only the length is checked, so a name made of a single space passes; the same holds for
        // the last name and the postal code.
        if (firstName.getText().length() == 0) {
            firstNameReq.setVisibility(View.VISIBLE);
            errorMsg = (errorMsg == null) ? "Please enter a valid first name." : manyErrorMsg;
        } else {
            firstNameReq.setVisibility(View.INVISIBLE);
        }
        if (lastName.getText().length() == 0) {
            lastNameReq.setVisibility(View.VISIBLE);
            errorMsg = (errorMsg == null) ? "Please enter a valid last name." : manyErrorMsg;
        } else {
            lastNameReq.setVisibility(View.INVISIBLE);
        }
        if (postalCode.getText().length() == 0) {
            postalCodeReq.setVisibility(View.VISIBLE);
            errorMsg = (errorMsg == null) ? "Please enter a valid postal code." : manyErrorMsg;
        } else {
            postalCodeReq.setVisibility(View.INVISIBLE);
        }
        // A single dialog reports the result of all the checks, using whichever message errorMsg
        // ended up holding.
        if (errorMsg != null) {
            AlertDialogFragment alertDialog = AlertDialogFragment
                    .newInstance(errorMsg, "Error", true, false, null);
            showDialog(alertDialog);
        }
        return errorMsg == null;
    }

    /**
     * Builds a name array one longer than the reply. For example, with 3 stores storeNames has
     * length 4: indices 0 to 2 hold the store names and index 3 holds the prompt. Without a
     * location, index 3 is selected.
     */
    API.SuccessListener<Store[]> storeSuccessListener = new API.SuccessListener<Store[]>() {
        @Override
        public void onSuccess(Store[] response) {
            storeLocations = response;
            storeNames = new String[storeLocations.length + 1];
            for (int idx = 0; idx < storeLocations.length; idx++) {
                storeNames[idx] = storeLocations[idx].getName();
            }
            storeNames[storeNames.length - 1] = getString(R.string.signup_c21store);
            storeSelectSpinnerAdapter adapter = new storeSelectSpinnerAdapter(SignUpActivity.this,
                    R.layout.storeselect_spinner_item, storeNames);
            adapter.setDropDownViewResource(R.layout.storeselect_spinner_item);
            c21StoreSelect.setAdapter(adapter);
            // This is the only place a store is preselected, so a location that arrives after this
            // call leaves the prompt selected.
            if (currentLocation != null) {
                findAndSetClosestStore();
            } else {
                c21StoreSelect.setSelection(storeNames.length - 1);
            }
        }
    };

    /**
     * Handles a failed request for the store locations.
     */
    API.ErrorListener<Store[]> storeErrorListener = new API.ErrorListener<Store[]>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            hideProgressDialog(true);
            // With no connectivity the dialog's button closes the sign-up screen, because the form
            // cannot be completed without a store list.
            if (!Util.checkInternet(SignUpActivity.this)) {
                AlertDialogFragment dialog = AlertDialogFragment
                        .newInstance(getString(R.string.error_no_internet),
                                getString(R.string.error_no_internet_title), true, false,
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                showDialog(dialog);
            } else {
                AlertDialogFragment dialog = AlertDialogFragment
                        .newInstance(getString(R.string.error_volley));
                showDialog(dialog);
                Logger.error(LOG_TAG, "VolleyError (" + error.getClass().getName() + "): " +
                        error.getLocalizedMessage());
            }
        }

        // The code is logged and a fixed message is shown; the user stays on the screen with an
        // empty store list.
        @Override
        public void onRequestError(int responseCode, String errorMessage, Store[] errorResponse) {
            Logger.error(LOG_TAG, "Unknown response code: "+responseCode);
            AlertDialogFragment dialog = AlertDialogFragment.newInstance("There was an error communicating with the server");
            showDialog(dialog);
        }
    };

    /**
     * getLastLocation can return null; whatever it returns is stored once and is never refreshed
     * while the activity runs.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Use the last known location.
        currentLocation = googleClient.getLastLocation();
    }

    @Override
    public void onDisconnected() {}

    /**
     * A failed connection leaves currentLocation null, so sign-up goes ahead without coordinates
     * or a preselected store.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}


    /**
     * Loops through all the store locations and finds the shortest distance, setting that store as
     * default.
     */
    private void findAndSetClosestStore() {
        // Reads storeLocations[0] before the loop, so at least one store is required. Because the
        // comparison is strict, ties keep the earlier store: distances 5, 2, 2 select index 1.
        int closestStoreIndex = 0;
        double shortestDistance = Util.calculateMapDistance(currentLocation, storeLocations[0]);
        for (int idx = 1; idx < storeLocations.length; idx++) {
            double distance = Util.calculateMapDistance(currentLocation, storeLocations[idx]);
            if (distance < shortestDistance) {
                shortestDistance = distance;
                closestStoreIndex = idx;
            }
        }
        // Because names were copied in the same order as the stores, the store index is also the
        // spinner position; the trailing prompt can never be chosen here.
        c21StoreSelect.setSelection(closestStoreIndex);
    }

    /**
     * Sets up the appearance of the items in the spinner and hides the "Select a C21 Store"
     * entry in the drop-down list.
     */
    private class storeSelectSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * Kept so both view methods can look up the text for a position.
         */
        private String[] array;

        public storeSelectSpinnerAdapter(Context context, int layout, String[] array) {
            super(context, layout, array);
            this.array = array;
        }

        /**
         * A fresh row is inflated on every call and convertView is not reused. The last position,
         * the prompt, gets its text set to GONE, so its row shows no name in the open list.
         */
        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            View mySpinner = getLayoutInflater()
                    .inflate(R.layout.storeselect_spinner_item, parent, false);
            // Applies the activity's default typeface to the inflated row.
            Utils.doFonts(mySpinner, getDefaultTypeface());
            TextView main_text = (TextView) mySpinner.findViewById(R.id.spinner_storename);
            main_text.setText(array[position]);
            if (position == getCount() - 1) {
                main_text.setVisibility(View.GONE);
            }
            return mySpinner;
        }

        /**
         * Unlike the drop-down rows, the prompt text stays visible here, so the closed spinner
         * shows it while it is selected.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View mySpinner = getLayoutInflater()
                    .inflate(R.layout.storeselect_spinner_item, parent, false);
            Utils.doFonts(mySpinner, getDefaultTypeface());
            TextView main_text = (TextView) mySpinner.findViewById(R.id.spinner_storename);
            main_text.setText(array[position]);
            return mySpinner;
        }
    }
}
