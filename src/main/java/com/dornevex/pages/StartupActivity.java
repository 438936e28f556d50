/*
 * Shows the sign-in and sign-up choices, with clicks bound through ButterKnife after the layout is
 * set. Each button opens its own screen, and the activity finishes whenever it pauses.
 */
package com.dornevex.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevex.R;

public class StartupActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
        // Injection must follow setContentView so the button IDs resolve in the inflated layout.
        ButterKnife.inject(this);

        getActionbarTitleImage().setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Finishing on every pause means Back from sign-in or sign-up does not return to this
		// screen.
		finish();
	}

    @OnClick(R.id.btn_startup_signup)
    void signupPressed()
    {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_startup_signin)
    void signinPressed()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
