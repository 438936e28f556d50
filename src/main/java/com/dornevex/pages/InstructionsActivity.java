package com.dornevex.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevex.R;

public class InstructionsActivity extends BaseActivity {

    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(InstructionsActivity.this, ScanActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        Button startButton = (Button) findViewById(R.id.instruction_btn_start);
        startButton.setOnClickListener(startClickListener);

        // Tell base activity to close me whenever a coupon arrives.
        setFinishOnCouponArrival(true);
        // ButterKnife binds click handlers to the bag and to the scan and card views of the action
        // bar installed by the base class, so all three views must exist.
        ButterKnife.inject(this);
        // These getters return non-null only when the base class found an action bar.
        getActionbarScan().setVisibility(View.VISIBLE);
        getActionbarCard().setVisibility(View.VISIBLE);
        getActionbarTitleImage().setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // Because the activity finishes on pause, opening the scan or card screen also removes
        // this screen.
        super.onPause();
        // When this activity is hidden, close it. It need not remain.
        this.finish();
    }

    @Override
    public void onBackPressed() {
        //  Do nothing, back navigation is disabled here.
    }

    @OnClick(R.id.instruction_bag)
    void bagClicked() {
        // The bag opens the scan, as the start button does.
        startClickListener.onClick(null);
    }

    @OnClick(R.id.actnbr_scan)
    void scanClicked() {
        //  Do nothing.
    }

    @OnClick(R.id.actnbr_card)
    void cardClicked() {
        //  Go to the loyalty card screen.
        Intent intent = new Intent(this, LoyaltyCardActivity.class);
        startActivity(intent);
    }
}
