// Stands in for the maker's base library (com.huyanh.base): a TextView in the library's regular typeface.
package com.huyanh.base.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.huyanh.base.model.BaseTypeface;

public class TextViewExt extends AppCompatTextView {
    public TextViewExt(Context context) {
        super(context);
        setTypeface(BaseTypeface.getInstance().getRegular());
    }

    public TextViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(BaseTypeface.getInstance().getRegular());
    }
}
