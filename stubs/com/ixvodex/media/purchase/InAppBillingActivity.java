// Stands in for the Play Billing purchase screen of "upgrade_premium" (Play Billing is not to be had
// here). It shows the premium offer and answers unpaid: the buy button reports that purchases are
// unavailable and never records a purchase.
package com.ixvodex.media.purchase;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import base.BaseActivity;

public class InAppBillingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        findViewById(R.id.in_app_billing_btBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(InAppBillingActivity.this, R.string.in_app_billing_unavailable, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.in_app_billing_btClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
