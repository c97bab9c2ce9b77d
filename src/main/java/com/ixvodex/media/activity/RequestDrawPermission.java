/*
 * Explains why the app needs permission to draw over other apps, inserting the app name into the
 * message's "xxxxxx" placeholder. OK opens the system overlay permission screen for this package
 * and closes this activity, while the close icon just goes back.
 */
package com.ixvodex.media.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.huyanh.base.model.BaseTypeface;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import base.BaseActivity;

public class RequestDrawPermission extends BaseActivity {


    private TextView titleView, messageView, okView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_draw_permission);

        final ImageView closeButton = (ImageView) findViewById(R.id.activity_request_draw_ivClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.activity_request_draw_tvTitle);
        titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        okView = (TextView) findViewById(R.id.activity_request_draw_tvOk);
        okView.setTypeface(BaseTypeface.getInstance().getMedium());
        messageView = (TextView) findViewById(R.id.activity_request_draw_tvMsg);
        messageView.setTypeface(BaseTypeface.getInstance().getRegular());
        messageView.setText(getString(R.string.request_draw_permission_msg).replace("xxxxxx", getString(R.string.app_name)));

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "package:" URI makes the settings screen open on this app's own entry;
                // finish() means returning from settings does not land back here.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                startActivity(intent);
                finish();
            }
        });


        // The accent color is applied in code, so it replaces any text color the layout sets for
        // the title and message.
        int tint = ContextCompat.getColor(this, R.color.colorAccent);
        titleView.setTextColor(tint);
        messageView.setTextColor(tint);
    }

}
