/*
 * Serves six fixed ThemeSelectView pages to a ViewPager. Each page is created once and reused each
 * time the pager shows it again. When a theme is picked on one page, the check views of the other
 * five pages are hidden and the listener is told the page-local index plus that page's offset. The
 * listener can be set after construction; each callback checks it for null.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.theme.ThemeSelectListener;
import app.theme.ThemeSelectView;

public class ThemePagerAdapter extends PagerAdapter {
    private ThemeSelectView themeView0;
    private ThemeSelectView themeView1;
    private ThemeSelectView themeView2;
    private ThemeSelectView themeView3;
    private ThemeSelectView themeView4;
    private ThemeSelectView themeView5;
    private IndexSelectListener listener;

    public ThemePagerAdapter(Context activity) {

        // The views are built once here and kept in fields, so each page keeps its state while it
        // is scrolled away.
        themeView0 = new ThemeSelectView(activity, 0);
        themeView1 = new ThemeSelectView(activity, 1);
        themeView2 = new ThemeSelectView(activity, 2);
        themeView3 = new ThemeSelectView(activity, 3);
        themeView4 = new ThemeSelectView(activity, 4);
        themeView5 = new ThemeSelectView(activity, 5);

        // Each page holds 18 themes, so the page's offset is added to the selected index.
        themeView0.setSelectThemeListener(new ThemeSelectListener() {
            @Override
            public void onThemeSelect(int index) {
                // Only the other five pages' check views are hidden; the selecting page's own
                // check view is not touched here.
                themeView1.getIvCb().setVisibility(View.GONE);
                themeView2.getIvCb().setVisibility(View.GONE);
                themeView3.getIvCb().setVisibility(View.GONE);
                themeView4.getIvCb().setVisibility(View.GONE);
                themeView5.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    // The first page has no offset, so its local index is passed unchanged.
                    listener.onThemeSelected(index);
                }
            }
        });
        themeView1.setSelectThemeListener(new ThemeSelectListener() {
            @Override
            public void onThemeSelect(int index) {
                themeView0.getIvCb().setVisibility(View.GONE);
                themeView2.getIvCb().setVisibility(View.GONE);
                themeView3.getIvCb().setVisibility(View.GONE);
                themeView4.getIvCb().setVisibility(View.GONE);
                themeView5.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    // E.g. local index 5 on this page is reported as 23.
                    listener.onThemeSelected(index + 18);
                }
            }
        });
        themeView2.setSelectThemeListener(new ThemeSelectListener() {
            @Override
            public void onThemeSelect(int index) {
                themeView0.getIvCb().setVisibility(View.GONE);
                themeView1.getIvCb().setVisibility(View.GONE);
                themeView3.getIvCb().setVisibility(View.GONE);
                themeView4.getIvCb().setVisibility(View.GONE);
                themeView5.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    // E.g. local index 0 on this page is reported as 36.
                    listener.onThemeSelected(index + 36);
                }
            }
        });
        themeView3.setSelectThemeListener(new ThemeSelectListener() {
            @Override
            public void onThemeSelect(int index) {
                themeView0.getIvCb().setVisibility(View.GONE);
                themeView1.getIvCb().setVisibility(View.GONE);
                themeView2.getIvCb().setVisibility(View.GONE);
                themeView4.getIvCb().setVisibility(View.GONE);
                themeView5.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    listener.onThemeSelected(index + 54);
                }
            }
        });
        themeView4.setSelectThemeListener(new ThemeSelectListener() {
            @Override
            public void onThemeSelect(int index) {
                themeView0.getIvCb().setVisibility(View.GONE);
                themeView1.getIvCb().setVisibility(View.GONE);
                themeView2.getIvCb().setVisibility(View.GONE);
                themeView3.getIvCb().setVisibility(View.GONE);
                themeView5.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    listener.onThemeSelected(index + 72);
                }
            }
        });
        themeView5.setSelectThemeListener(new ThemeSelectListener() {
            @Override
            public void onThemeSelect(int index) {
                themeView0.getIvCb().setVisibility(View.GONE);
                themeView1.getIvCb().setVisibility(View.GONE);
                themeView2.getIvCb().setVisibility(View.GONE);
                themeView3.getIvCb().setVisibility(View.GONE);
                themeView4.getIvCb().setVisibility(View.GONE);
                if (listener != null) {
                    // On the last page local index 17 is reported as 107.
                    listener.onThemeSelected(index + 90);
                }
            }
        });

    }


    public void setOnThemeSelectedListener(IndexSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The page count is fixed at six, matching the six views held in fields.
        return 6;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the view itself as the page key, so identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view is only detached from the container; the field still holds it, so a later
        // instantiateItem re-adds the same instance.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Page titles are the position as text, "0" through "5".
        return position + "";
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // addView requires the view to have no parent, so re-adding a page relies on destroyItem
        // having removed it first.
        if (position == 0) {
            container.addView(themeView0);
            return themeView0;
        } else if (position == 1) {
            container.addView(themeView1);
            return themeView1;
        } else if (position == 2) {
            container.addView(themeView2);
            return themeView2;
        } else if (position == 3) {
            container.addView(themeView3);
            return themeView3;
        } else if (position == 4) {
            container.addView(themeView4);
            return themeView4;
        } else {
            container.addView(themeView5);
            return themeView5;
        }
    }
}
