/*
 * A checkbox whose button is a state list drawable with one icon for the checked state and another
 * for every other state, both tinted with the material_amber colour resource. Every constructor
 * calls init, which installs that drawable and removes the default background. The inner drawable
 * is a non-static class and stores the tint in the outer field color, which its state-change
 * handler reads again later.
 */
package com.drabetix.clapp.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.CheckBox;

import com.drabetix.clapp.R;

public class FavoriteCheckBox extends CheckBox {
    int color;

    void init(Context context) {
        setButtonDrawable(new FavoriteDrawable(context));
        setBackgroundDrawable(null);
    }

    public FavoriteCheckBox(Context context) {
        super(context);
        init(context);
    }

    public FavoriteCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FavoriteCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Only API 21 and later have the four-argument CheckBox constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FavoriteCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Non-static so its constructor can write the enclosing checkbox's color field.
     */
    public class FavoriteDrawable extends StateListDrawable {
        public FavoriteDrawable(Context c) {
            color = c.getResources().getColor(R.color.material_amber);
            // mutate() keeps the filter from reaching other drawables loaded from the same
            // resource.
            Drawable favorite = ResourcesCompat.getDrawable(c.getResources(), R.drawable.ic_action_favorite, null).mutate();
            favorite.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable notFavorite = ResourcesCompat.getDrawable(c.getResources(), R.drawable.ic_action_favorite_not, null).mutate();
            notFavorite.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            addState(new int[]{android.R.attr.state_checked}, favorite);
            // A state list uses the first entry that matches, and the wildcard matches any state,
            // so the checked entry must be added first or the checked icon would never show.
            addState(StateSet.WILD_CARD, notFavorite);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Reapply the tint on every state change
            setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return super.onStateChange(states);
        }
    }
}
