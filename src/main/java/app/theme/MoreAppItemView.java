/*
 * Shows one promoted app or game as a row with a round icon and a title in the accent colour,
 * filled from a BaseConfig entry passed to one of the two setItem overloads. The layout is built
 * once in the constructor, and setItem then loads the icon through Glide with full disk caching,
 * sets the title and installs the tap handler. For an app entry, a tap launches the package if it
 * can be launched and otherwise opens MoreAppActivity with the entry attached as an extra. For a
 * game entry, a tap always opens that activity.
 */
package app.theme;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.huyanh.base.activity.MoreAppActivity;
import com.huyanh.base.model.BaseConfig;
import com.huyanh.base.view.TextViewExt;
import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import transform.CircleTransform;

/**
 * The three view fields are filled once by initViews and are null if the layout lacks those ids,
 * which is why both setItem overloads check them before use.
 */
public class MoreAppItemView extends RelativeLayout {
    LinearLayout container;
    ImageView icon;
    TextViewExt label;

    public MoreAppItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // The layout is inflated with no parent, so its root's own layout params are dropped; the
        // addView call below supplies full width and wrap-content height instead.
        View v = inflate(getContext(), R.layout.view_slide_menu_more_app_item, null);
        addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        container = (LinearLayout) v.findViewById(R.id.more_app_item_all);
        icon = (ImageView) v.findViewById(R.id.more_app_item_ivIcon);
        label = (TextViewExt) v.findViewById(R.id.more_app_item_tvLabel);
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

    }

    /**
     * For app entries the tap target is the inner container rather than the whole row, so the
     * container must also be non-null. A null entry or a missing view leaves the row unchanged and
     * without a click handler.
     */
    public void setItem(final BaseConfig.more_apps item) {
        if (item != null && icon != null && label != null && container != null) {
            Glide.with(getContext()).load(item.getIcon()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleTransform(12, 0))).into(icon);
            label.setText(item.getTitle());
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the app if it is installed, otherwise show its details screen.
                    Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(item.getPackagename());
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity; resolveActivity then checks that something can
                    // still handle the intent.
                    if (launchIntent != null && launchIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(launchIntent);
                    } else {
                        Intent intent = new Intent(getContext(), MoreAppActivity.class);
                        // The entry goes under the key "more_app"; the game overload uses
                        // "ig_game" instead.
                        intent.putExtra("more_app", item);
                        getContext().startActivity(intent);
                    }
                }
            });
        }
    }


    /**
     * For game entries the click handler goes on the whole row and the container is not checked.
     * If the Glide call throws, the exception is dropped, so the icon stays unset but the title
     * and tap still work.
     */
    public void setItem(final BaseConfig.ig_games item) {
        if (item != null && icon != null && label != null) {
            try {
                Glide.with(getContext()).load(item.getIcon()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleTransform(12, 0))).into(icon);
            } catch (Exception e) {

            }
            label.setText(item.getTitle());
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Game taps never try to launch a package and always open MoreAppActivity.
                    Intent intent = new Intent(getContext(), MoreAppActivity.class);
                    intent.putExtra("ig_game", item);
                    getContext().startActivity(intent);
                }
            });
        }
    }
}
