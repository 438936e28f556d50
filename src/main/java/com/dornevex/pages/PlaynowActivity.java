/*
 * Asks a signed-in user whether to play now: yes opens the instructions screen, and no opens the
 * loyalty card screen without a coupon extra. Back is ignored, and the screen finishes itself when
 * paused.
 */
package com.dornevex.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dornevex.R;

public class PlaynowActivity extends BaseActivity{

    @InjectView(R.id.playnow_btn_yes) Button playnowButton;
    @InjectView(R.id.playnow_btn_no) Button nothanksButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playnow);
        getActionbarTitleImage().setVisibility(View.VISIBLE);
        getActionbarBack().setVisibility(View.GONE);
        // Injection here follows setContentView, which it needs in order to find both buttons.
        ButterKnife.inject(this);

    }

    @Override
    public void onPause(){
        super.onPause();
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back button is disabled on this screen
        return;
    }

    @OnClick(R.id.playnow_btn_yes)
    void goToPreScan(){
        Intent intent = new Intent(PlaynowActivity.this, InstructionsActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.playnow_btn_no)
    void noThanks(){
        // No extras are added, so the loyalty card screen shows no carried-over coupon, and its
        // scan button, if shown, leads to instructions.
        Intent intent = new Intent(PlaynowActivity.this, LoyaltyCardActivity.class);
        startActivity(intent);
    }
}
