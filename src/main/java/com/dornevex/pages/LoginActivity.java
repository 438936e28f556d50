/*
 * Signs a user in with an email and postal code through two chained network calls, then routes
 * them onward. A tap on submit first requests a token. Only a success status saves that token and
 * starts a second verification call, which sends the saved token back with the same inputs. The
 * verification status picks the next screen: the loyalty card screen, with or without a coupon, or
 * the play-now screen. Any other status or a transport failure shows an error dialog, and the
 * screen finishes itself whenever it is paused.
 */
package com.dornevex.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dornevex.net.API;
import com.dornevex.net.AccountService;
import com.dornevex.net.json.replies.BaseReply;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.LoginResponse;
import com.dornevex.net.json.requests.LoginRequest;
import com.dornevex.views.AlertDialogFragment;
import com.google.gson.Gson;
import com.dorririx.android.utils.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity{

    @InjectView(R.id.login_email) EditText emailAddressInput;
    @InjectView(R.id.login_postal) EditText zipcodeInput;

    /**
     * Fetched again on every submit and reused by the nested callback for the second call.
     */
    private AccountService accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Must follow setContentView, since injection looks up the inputs and the submit button in
        // the inflated layout.
        ButterKnife.inject(this);

        getActionbarTitle().setVisibility(View.VISIBLE);
        getActionbarTitle().setText(getString(R.string.SIGN_IN));

    }

    @Override
    public void onPause(){
        super.onPause();
        // Finishing on pause removes this screen once it is left for any reason, including for the
        // screens started below.
        finish();
    }

    @OnClick(R.id.login_submit)
    void submitLogin(){
        accountService = Century21Application.getAccountService();
        // The first request carries an empty token; the token comes back in the reply.
        LoginRequest loginRequest = new LoginRequest(emailAddressInput.getText().toString(), "", zipcodeInput.getText().toString());
        accountService.getToken(loginRequest, new Callback<BaseReply>() {
            @Override
            public void success(BaseReply baseReply, Response response) {
                if (baseReply.getStatusCode() == API.ResponseCodes.SUCCESS.val()){

                    // The reply body is stored in its string form and read back on the next line,
                    // so the verification request carries exactly this value.
                    Century21Application.getInstance().saveAccessToken(baseReply.getResponse().toString());

                    accountService.verifyLogin(new LoginRequest(emailAddressInput.getText().toString(),Century21Application.getInstance().getAccessToken(), zipcodeInput.getText().toString()), new Callback<BaseReply<LoginResponse>>() {
                        @Override
                        public void success(BaseReply<LoginResponse> loginResponseBaseReply, Response response) {
                            // Email and postal code are trimmed and stored before the status is
                            // checked, so they are saved even when the branch below ends in an
                            // error dialog.
                            Century21Application.getInstance().saveEmail(emailAddressInput.getText().toString().trim());
                            Century21Application.getInstance().saveZipcode(zipcodeInput.getText().toString().trim());
                            Century21Application.getInstance().saveKeyChain();

                            // Navigate to appropriate screen based on response from server
                            if (loginResponseBaseReply.getStatusCode() == API.ResponseCodes.USER_REQUESTED_OFFERS_BEFORE.val()){
                                Coupon currentCoupon = loginResponseBaseReply.getResponse().currentcoupon;
                                Century21Application.getInstance().saveLoyaltyCard(loginResponseBaseReply.getResponse().loyaltycard);
                                if (currentCoupon != null){
                                    Bundle args = new Bundle();
                                    // The coupon travels as a JSON string under the key that the
                                    // loyalty card screen parses back with Gson.
                                    args.putString(LoyaltyCardActivity.CURRENT_COUPON, new Gson().toJson(currentCoupon));
                                    Intent i = new Intent(LoginActivity.this, LoyaltyCardActivity.class);
                                    i.putExtras(args);
                                    startActivity(i);
                                }else{
                                    // With no coupon, the access token is stored as the
                                    // scan-expired marker; the loyalty card screen hides its scan
                                    // and card buttons whenever that marker is non-null.
                                    Century21Application.getInstance().saveScanExpired(Century21Application.getInstance().getAccessToken());
                                    Intent i = new Intent(LoginActivity.this, LoyaltyCardActivity.class);
                                    startActivity(i);
                                }
                            }else if (loginResponseBaseReply.getStatusCode() == API.ResponseCodes.SUCCESS.val()){
                                Century21Application.getInstance().saveLoyaltyCard(loginResponseBaseReply.getResponse().loyaltycard);
                                Intent i = new Intent(LoginActivity.this, PlaynowActivity.class);
                                startActivity(i);
                            } else{
                                displayErrorDialog(loginResponseBaseReply.getStatusCode());
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Transport failures in either call get the same generic message,
                            // whatever the cause.
                            AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(getString(R.string.error_volley));
                            showDialog(errorDialog);
                        }
                    });
                } else{
                    displayErrorDialog(baseReply.getStatusCode());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                AlertDialogFragment errorDialog = AlertDialogFragment.newInstance(getString(R.string.error_volley));
                showDialog(errorDialog);
            }
        });
    }

    /**
     * Maps a non-success status code to a message: loyalty rejection and invalid token have their
     * own strings, and any other code is logged and gets a fixed text. For example, a code equal
     * to INVALID_TOKEN shows the sign-up login error.
     */
    private void displayErrorDialog(int error){
        if (error == API.ResponseCodes.LOYALTY_REJECTED.val()){
            AlertDialogFragment errorDialog =  AlertDialogFragment.newInstance(getString(R.string.error_loyalty_rejection));
            showDialog(errorDialog);
        }
        else if (error == API.ResponseCodes.INVALID_TOKEN.val()){
            AlertDialogFragment errorDialog =  AlertDialogFragment.newInstance(getString(R.string.signup_error_login));
            showDialog(errorDialog);
        }else{
            // Display generic error message
            Logger.debug(LOG_TAG, "Unknown response code: " + error);
            AlertDialogFragment errorDialog =  AlertDialogFragment.newInstance("There was an error communicating with the server");
            showDialog(errorDialog);
        }
    }
}
