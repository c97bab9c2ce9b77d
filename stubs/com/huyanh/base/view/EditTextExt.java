// Stands in for the maker's base library (com.huyanh.base): an EditText in the library's regular typeface.
package com.huyanh.base.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.huyanh.base.model.BaseTypeface;

public class EditTextExt extends AppCompatEditText {
    public EditTextExt(Context context) {
        super(context);
        setTypeface(BaseTypeface.getInstance().getRegular());
    }

    public EditTextExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(BaseTypeface.getInstance().getRegular());
    }
}
