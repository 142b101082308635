package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.drabetix.clapp.R;

/**
 * An ImageView that tints its image with the theme's control colour (colorControlNormal), unless
 * the layout gives it a tint of its own.
 */
public class TintImageView extends AppCompatImageView {

    public TintImageView(Context context) {
        this(context, null);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (ImageViewCompat.getImageTintList(this) == null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
            ImageViewCompat.setImageTintList(this, a.getColorStateList(0));
            a.recycle();
        }
    }
}
