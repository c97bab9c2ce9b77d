/*
 * Shows one page of 18 theme swatches with a shared check mark over the chosen one. The page index
 * given to the constructor picks which block of gradients from App fills the swatches. The saved
 * colour index in BackgroundSettings decides whether the check starts visible on this page and
 * over which swatch. A tap moves the check by rewriting ConstraintSet edges on the swatch
 * container, then hands the tapped slot to the ThemeSelectListener if one is set. initViews must
 * finish its view lookups before moveCheckTo runs, since moveCheckTo reads the check and the
 * swatch views.
 */
package app.theme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.musicplayer.acousticmusic.musicplayeracoustic.R;
import com.ixvodex.media.app.App;
import settings.BackgroundSettings;

/**
 * Acts as its own click listener, so one onClick serves all eighteen swatches and tells them apart
 * by view id.
 */
public class ThemeSelectView extends RelativeLayout implements View.OnClickListener {

    /**
     * This ConstraintLayout holds the swatches and the check; moveCheckTo changes only the check's
     * constraints inside it.
     */
    private ConstraintLayout selectContainer;
    /**
     * There is one check image per page, and it is moved between swatches rather than copied.
     * initViews sets it to GONE when the saved theme lies on another page.
     */
    private ImageView ivCb;
    /**
     * Swatches are numbered 0 to 17 in page order; the suffix is the slot used by moveCheckTo, by
     * onClick and by the listener.
     */
    private ImageView swatch0;
    private ImageView swatch1;
    private ImageView swatch2;
    private ImageView swatch3;
    private ImageView swatch4;
    private ImageView swatch5;
    private ImageView swatch6;
    private ImageView swatch7;
    private ImageView swatch8;
    private ImageView swatch9;
    private ImageView swatch10;
    private ImageView swatch11;
    private ImageView swatch12;
    private ImageView swatch13;
    private ImageView swatch14;
    private ImageView swatch15;
    private ImageView swatch16;
    private ImageView swatch17;

    /**
     * The listener stays null until setSelectThemeListener is called; until then taps only move
     * the check.
     */
    private ThemeSelectListener listener;
    /**
     * initViews reads this to choose the gradients and to decide whether the check belongs on this
     * page.
     */
    private int pageIndex = 0;

    /**
     * pageIndex is assigned before initViews runs. Swapping these two lines would make initViews
     * see the default 0, so every page would be built as page 0.
     */
    public ThemeSelectView(Context context, int pageIndex) {
        super(context);
        this.pageIndex = pageIndex;
        initViews();
    }

    // Pins the check mark onto all four edges of the swatch at the given position.
    private void moveCheckTo(int index) {
        // The check is made visible again here because initViews hides it on pages that do not
        // hold the saved theme; the first tap on such a page brings it back.
        ivCb.setVisibility(View.VISIBLE);
        ConstraintSet cs = new ConstraintSet();
        // Cloning copies every current constraint of the container, so applying the set at the end
        // keeps the swatch layout and changes only the check's four edges.
        cs.clone(selectContainer);
        // The id starts as swatch0's, so an index outside 0 to 17 falls through the switch and
        // puts the check on the first swatch.
        int id = swatch0.getId();
        // This is the slot-to-view mapping; onClick's switch is its inverse, from view id back to
        // slot.
        switch (index) {
            case 0:
                id = swatch0.getId();
                break;
            case 1:
                id = swatch1.getId();
                break;
            case 2:
                id = swatch2.getId();
                break;
            case 3:
                id = swatch3.getId();
                break;
            case 4:
                id = swatch4.getId();
                break;
            case 5:
                id = swatch5.getId();
                break;
            case 6:
                id = swatch6.getId();
                break;
            case 7:
                id = swatch7.getId();
                break;
            case 8:
                id = swatch8.getId();
                break;
            case 9:
                id = swatch9.getId();
                break;
            case 10:
                id = swatch10.getId();
                break;
            case 11:
                id = swatch11.getId();
                break;
            case 12:
                id = swatch12.getId();
                break;
            case 13:
                id = swatch13.getId();
                break;
            case 14:
                id = swatch14.getId();
                break;
            case 15:
                id = swatch15.getId();
                break;
            case 16:
                id = swatch16.getId();
                break;
            case 17:
                id = swatch17.getId();
                break;
        }
        // Joining each side of the check to the same side of the swatch centres it over that
        // swatch.
        cs.connect(ivCb.getId(), ConstraintSet.LEFT, id, ConstraintSet.LEFT);
        cs.connect(ivCb.getId(), ConstraintSet.TOP, id, ConstraintSet.TOP);
        cs.connect(ivCb.getId(), ConstraintSet.RIGHT, id, ConstraintSet.RIGHT);
        cs.connect(ivCb.getId(), ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM);
        // Nothing on screen moves until the edited set is written back to the container.
        cs.applyTo(selectContainer);
    }

    private void initViews() {
        View view = inflate(getContext(), R.layout.view_select_theme_v3, null);
        // The page height comes from a dimension resource rather than wrap-content, and the width
        // fills the parent.
        addView(view,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.select_theme_size_vp_select_v3)));
        // This lookup runs on this view rather than the inflated one; it finds the container
        // because addView above has already attached the layout.
        selectContainer = findViewById(R.id.view_select_theme_select);
        ivCb = view.findViewById(R.id.view_select_theme_ivCb);
        swatch0 = view.findViewById(R.id.view_select_theme_select_0);
        swatch1 = view.findViewById(R.id.view_select_theme_select_1);
        swatch2 = view.findViewById(R.id.view_select_theme_select_2);
        swatch3 = view.findViewById(R.id.view_select_theme_select_3);
        swatch4 = view.findViewById(R.id.view_select_theme_select_4);
        swatch5 = view.findViewById(R.id.view_select_theme_select_5);
        swatch6 = view.findViewById(R.id.view_select_theme_select_6);
        swatch7 = view.findViewById(R.id.view_select_theme_select_7);
        swatch8 = view.findViewById(R.id.view_select_theme_select_8);
        swatch9 = view.findViewById(R.id.view_select_theme_select_9);
        swatch10 = view.findViewById(R.id.view_select_theme_select_10);
        swatch11 = view.findViewById(R.id.view_select_theme_select_11);
        swatch12 = view.findViewById(R.id.view_select_theme_select_12);
        swatch13 = view.findViewById(R.id.view_select_theme_select_13);
        swatch14 = view.findViewById(R.id.view_select_theme_select_14);
        swatch15 = view.findViewById(R.id.view_select_theme_select_15);
        swatch16 = view.findViewById(R.id.view_select_theme_select_16);
        swatch17 = view.findViewById(R.id.view_select_theme_select_17);

        // Page 0 gives swatches 1 to 17 gradients 1 to 17, and swatch0 keeps whatever background
        // the layout gives it. On every page the gradient number lines up with the colour index
        // tested below, so slot n shows gradient 18 * pageIndex + n.
        if (pageIndex == 0) {
            swatch1.setBackground(App.getInstance().getGradientBackground(1));
            swatch2.setBackground(App.getInstance().getGradientBackground(2));
            swatch3.setBackground(App.getInstance().getGradientBackground(3));
            swatch4.setBackground(App.getInstance().getGradientBackground(4));
            swatch5.setBackground(App.getInstance().getGradientBackground(5));
            swatch6.setBackground(App.getInstance().getGradientBackground(6));

            swatch7.setBackground(App.getInstance().getGradientBackground(7));
            swatch8.setBackground(App.getInstance().getGradientBackground(8));
            swatch9.setBackground(App.getInstance().getGradientBackground(9));
            swatch10.setBackground(App.getInstance().getGradientBackground(10));
            swatch11.setBackground(App.getInstance().getGradientBackground(11));
            swatch12.setBackground(App.getInstance().getGradientBackground(12));

            swatch13.setBackground(App.getInstance().getGradientBackground(13));
            swatch14.setBackground(App.getInstance().getGradientBackground(14));
            swatch15.setBackground(App.getInstance().getGradientBackground(15));
            swatch16.setBackground(App.getInstance().getGradientBackground(16));
            swatch17.setBackground(App.getInstance().getGradientBackground(17));
        } else if (pageIndex == 1) {
            swatch0.setBackground(App.getInstance().getGradientBackground(18));
            swatch1.setBackground(App.getInstance().getGradientBackground(19));
            swatch2.setBackground(App.getInstance().getGradientBackground(20));
            swatch3.setBackground(App.getInstance().getGradientBackground(21));
            swatch4.setBackground(App.getInstance().getGradientBackground(22));
            swatch5.setBackground(App.getInstance().getGradientBackground(23));

            swatch6.setBackground(App.getInstance().getGradientBackground(24));
            swatch7.setBackground(App.getInstance().getGradientBackground(25));
            swatch8.setBackground(App.getInstance().getGradientBackground(26));
            swatch9.setBackground(App.getInstance().getGradientBackground(27));
            swatch10.setBackground(App.getInstance().getGradientBackground(28));
            swatch11.setBackground(App.getInstance().getGradientBackground(29));

            swatch12.setBackground(App.getInstance().getGradientBackground(30));
            swatch13.setBackground(App.getInstance().getGradientBackground(31));
            swatch14.setBackground(App.getInstance().getGradientBackground(32));
            swatch15.setBackground(App.getInstance().getGradientBackground(33));
            swatch16.setBackground(App.getInstance().getGradientBackground(34));
            swatch17.setBackground(App.getInstance().getGradientBackground(35));
        } else if (pageIndex == 2) {
            swatch0.setBackground(App.getInstance().getGradientBackground(36));
            swatch1.setBackground(App.getInstance().getGradientBackground(37));
            swatch2.setBackground(App.getInstance().getGradientBackground(38));
            swatch3.setBackground(App.getInstance().getGradientBackground(39));
            swatch4.setBackground(App.getInstance().getGradientBackground(40));
            swatch5.setBackground(App.getInstance().getGradientBackground(41));

            swatch6.setBackground(App.getInstance().getGradientBackground(42));
            swatch7.setBackground(App.getInstance().getGradientBackground(43));
            swatch8.setBackground(App.getInstance().getGradientBackground(44));
            swatch9.setBackground(App.getInstance().getGradientBackground(45));
            swatch10.setBackground(App.getInstance().getGradientBackground(46));
            swatch11.setBackground(App.getInstance().getGradientBackground(47));

            swatch12.setBackground(App.getInstance().getGradientBackground(48));
            swatch13.setBackground(App.getInstance().getGradientBackground(49));
            swatch14.setBackground(App.getInstance().getGradientBackground(50));
            swatch15.setBackground(App.getInstance().getGradientBackground(51));
            swatch16.setBackground(App.getInstance().getGradientBackground(52));
            swatch17.setBackground(App.getInstance().getGradientBackground(53));
        } else if (pageIndex == 3) {
            swatch0.setBackground(App.getInstance().getGradientBackground(54));
            swatch1.setBackground(App.getInstance().getGradientBackground(55));
            swatch2.setBackground(App.getInstance().getGradientBackground(56));
            swatch3.setBackground(App.getInstance().getGradientBackground(57));
            swatch4.setBackground(App.getInstance().getGradientBackground(58));
            swatch5.setBackground(App.getInstance().getGradientBackground(59));

            swatch6.setBackground(App.getInstance().getGradientBackground(60));
            swatch7.setBackground(App.getInstance().getGradientBackground(61));
            swatch8.setBackground(App.getInstance().getGradientBackground(62));
            swatch9.setBackground(App.getInstance().getGradientBackground(63));
            swatch10.setBackground(App.getInstance().getGradientBackground(64));
            swatch11.setBackground(App.getInstance().getGradientBackground(65));

            swatch12.setBackground(App.getInstance().getGradientBackground(66));
            swatch13.setBackground(App.getInstance().getGradientBackground(67));
            swatch14.setBackground(App.getInstance().getGradientBackground(68));
            swatch15.setBackground(App.getInstance().getGradientBackground(69));
            swatch16.setBackground(App.getInstance().getGradientBackground(70));
            swatch17.setBackground(App.getInstance().getGradientBackground(71));
        } else if (pageIndex == 4) {
            swatch0.setBackground(App.getInstance().getGradientBackground(72));
            swatch1.setBackground(App.getInstance().getGradientBackground(73));
            swatch2.setBackground(App.getInstance().getGradientBackground(74));
            swatch3.setBackground(App.getInstance().getGradientBackground(75));
            swatch4.setBackground(App.getInstance().getGradientBackground(76));
            swatch5.setBackground(App.getInstance().getGradientBackground(77));

            swatch6.setBackground(App.getInstance().getGradientBackground(78));
            swatch7.setBackground(App.getInstance().getGradientBackground(79));
            swatch8.setBackground(App.getInstance().getGradientBackground(80));
            swatch9.setBackground(App.getInstance().getGradientBackground(81));
            swatch10.setBackground(App.getInstance().getGradientBackground(82));
            swatch11.setBackground(App.getInstance().getGradientBackground(83));

            swatch12.setBackground(App.getInstance().getGradientBackground(84));
            swatch13.setBackground(App.getInstance().getGradientBackground(85));
            swatch14.setBackground(App.getInstance().getGradientBackground(86));
            swatch15.setBackground(App.getInstance().getGradientBackground(87));
            swatch16.setBackground(App.getInstance().getGradientBackground(88));
            swatch17.setBackground(App.getInstance().getGradientBackground(89));
        } else {
            swatch0.setBackground(App.getInstance().getGradientBackground(90));
            swatch1.setBackground(App.getInstance().getGradientBackground(91));
            swatch2.setBackground(App.getInstance().getGradientBackground(92));
            swatch3.setBackground(App.getInstance().getGradientBackground(93));
            swatch4.setBackground(App.getInstance().getGradientBackground(94));
            swatch5.setBackground(App.getInstance().getGradientBackground(95));

            swatch6.setBackground(App.getInstance().getGradientBackground(96));
            swatch7.setBackground(App.getInstance().getGradientBackground(97));
            swatch8.setBackground(App.getInstance().getGradientBackground(98));
            swatch9.setBackground(App.getInstance().getGradientBackground(99));
            swatch10.setBackground(App.getInstance().getGradientBackground(100));
            swatch11.setBackground(App.getInstance().getGradientBackground(101));

            swatch12.setBackground(App.getInstance().getGradientBackground(102));
            swatch13.setBackground(App.getInstance().getGradientBackground(103));
            swatch14.setBackground(App.getInstance().getGradientBackground(104));
            swatch15.setBackground(App.getInstance().getGradientBackground(105));
            swatch16.setBackground(App.getInstance().getGradientBackground(106));
            swatch17.setBackground(App.getInstance().getGradientBackground(107));
        }

        // Each page holds 18 themes: show the check only on the page of the current theme.
        if (BackgroundSettings.getInstance().getColorIndex() / 18 == pageIndex) {
            moveCheckTo(BackgroundSettings.getInstance().getColorIndex() % 18);
        } else {
            // GONE rather than INVISIBLE, so the check takes no space until moveCheckTo shows it
            // again.
            ivCb.setVisibility(View.GONE);
        }

        // Every swatch routes to this view's onClick, which maps the tapped id back to a slot.
        swatch0.setOnClickListener(this);
        swatch1.setOnClickListener(this);
        swatch2.setOnClickListener(this);
        swatch3.setOnClickListener(this);
        swatch4.setOnClickListener(this);
        swatch5.setOnClickListener(this);
        swatch6.setOnClickListener(this);
        swatch7.setOnClickListener(this);
        swatch8.setOnClickListener(this);
        swatch9.setOnClickListener(this);
        swatch10.setOnClickListener(this);
        swatch11.setOnClickListener(this);
        swatch12.setOnClickListener(this);
        swatch13.setOnClickListener(this);
        swatch14.setOnClickListener(this);
        swatch15.setOnClickListener(this);
        swatch16.setOnClickListener(this);
        swatch17.setOnClickListener(this);
    }

    /**
     * This gives callers the shared check image. Within this class the check is hidden only by
     * initViews.
     */
    public ImageView getIvCb() {
        return ivCb;
    }

    @Override
    public void onClick(View v) {
        try {
            // Slot starts at 0 and the default case leaves it there; that is how a tap on swatch0,
            // which has no case of its own, becomes slot 0.
            int slot = 0;
            switch (v.getId()) {
                // Each case turns a swatch resource id back into its slot, matching the numbering
                // used in moveCheckTo.
                case R.id.view_select_theme_select_1:
                    slot = 1;
                    break;
                case R.id.view_select_theme_select_2:
                    slot = 2;
                    break;
                case R.id.view_select_theme_select_3:
                    slot = 3;
                    break;
                case R.id.view_select_theme_select_4:
                    slot = 4;
                    break;
                case R.id.view_select_theme_select_5:
                    slot = 5;
                    break;
                case R.id.view_select_theme_select_6:
                    slot = 6;
                    break;
                case R.id.view_select_theme_select_7:
                    slot = 7;
                    break;
                case R.id.view_select_theme_select_8:
                    slot = 8;
                    break;
                case R.id.view_select_theme_select_9:
                    slot = 9;
                    break;
                case R.id.view_select_theme_select_10:
                    slot = 10;
                    break;
                case R.id.view_select_theme_select_11:
                    slot = 11;
                    break;
                case R.id.view_select_theme_select_12:
                    slot = 12;
                    break;
                case R.id.view_select_theme_select_13:
                    slot = 13;
                    break;
                case R.id.view_select_theme_select_14:
                    slot = 14;
                    break;
                case R.id.view_select_theme_select_15:
                    slot = 15;
                    break;
                case R.id.view_select_theme_select_16:
                    slot = 16;
                    break;
                case R.id.view_select_theme_select_17:
                    slot = 17;
                    break;
                default:
                    break;
            }
            // The check moves before the listener is called, so this page already shows the new
            // choice. Nothing in this class writes the new choice to BackgroundSettings.
            moveCheckTo(slot);
            if (listener != null) {
                // The listener gets the slot within this page, from 0 to 17, not a theme number.
                // The theme number is 18 * pageIndex + slot.
                listener.onThemeSelect(slot);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The new listener replaces any earlier one; passing null stops notifications, while taps
     * still move the check.
     */
    public void setSelectThemeListener(ThemeSelectListener listener) {
        this.listener = listener;
    }
}
