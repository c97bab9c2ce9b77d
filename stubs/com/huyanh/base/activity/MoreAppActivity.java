// Stands in for the maker's base library (com.huyanh.base): its cross-promotion screen. It shows the
// promoted app or game passed in the "more_app" or "ig_game" extra (a placeholder icon, the title)
// and a button that opens its page in the store app.
package com.huyanh.base.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huyanh.base.model.BaseConfig;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;

import java.io.Serializable;

public class MoreAppActivity extends AppCompatActivity {
    private static final String EXTRA_MORE_APP = "more_app";
    private static final String EXTRA_IG_GAME = "ig_game";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = null;
        String packageName = null;
        Serializable extra = getIntent().getSerializableExtra(EXTRA_MORE_APP);
        if (extra instanceof BaseConfig.more_apps) {
            title = ((BaseConfig.more_apps) extra).getTitle();
            packageName = ((BaseConfig.more_apps) extra).getPackagename();
        } else {
            extra = getIntent().getSerializableExtra(EXTRA_IG_GAME);
            if (extra instanceof BaseConfig.ig_games) {
                title = ((BaseConfig.ig_games) extra).getTitle();
                packageName = ((BaseConfig.ig_games) extra).getPackagename();
            }
        }
        if (title == null && packageName == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_more_app);
        ((TextView) findViewById(R.id.more_app_screen_title)).setText(title != null ? title : packageName);
        Button openButton = (Button) findViewById(R.id.more_app_screen_open);
        final String storeId = packageName;
        openButton.setEnabled(storeId != null);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storeId)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MoreAppActivity.this, R.string.more_app_screen_no_store, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
