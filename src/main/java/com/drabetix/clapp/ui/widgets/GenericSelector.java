/*
 * A horizontal row with a label, a value text, a remove icon and a checkbox that can be hidden.
 * Its private listeners forward clicks, clear clicks and check changes to the caller's listeners,
 * each time passing the selector itself rather than the inner view. Whether the remove icon shows
 * depends on the value and on the clear listener together, so call order matters: setValue only
 * shows it if a clear listener is already set, while setOnClearClickListener with a listener shows
 * it whatever the value is.
 */
package com.drabetix.clapp.ui.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabetix.clapp.R;

public class GenericSelector extends LinearLayoutCompat {
    public interface OnCheckedChangeListener {
        public void onCheckedChanged(GenericSelector view, boolean checked);
    }

	ImageView removeImageView;

    CheckBox checkbox;
    /**
     * A single instance is reused so that setChecked can detach it and attach it again.
     */
    CheckBox.OnCheckedChangeListener checkboxListener;
    OnCheckedChangeListener checkedChangeListener;
	
    OnClickListener clickListener;
	OnClickListener clickClearListener;
	
	public GenericSelector(Context context) {
		super(context);
		init(context);
	}
	
	public GenericSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GenericSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	void init(Context context) {
		this.setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.generic_selector, this, true);
		removeImageView = (ImageView)findViewById(R.id.criteria_remove);
        checkbox = (CheckBox)findViewById(R.id.checkbox);
        // Created here, but only attached to the checkbox by setCheckable or setChecked.
        checkboxListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Forwards to whatever listener setCheckable supplied, if any.
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(GenericSelector.this, b);
                }
            }
        };
	}
	
	public void setLabel(String text) {
		((TextView)findViewById(R.id.criteria_label)).setText(text);
	}

    public void setLabelColor(int color) {
        ((TextView)findViewById(R.id.criteria_label)).setTextColor(color);
    }
	
	/**
	 * Null or empty text hides both the value and the remove icon; other text shows the value and,
	 * if a clear listener exists, the icon.
	 */
	public void setValue(String selection) {
		TextView tv = ((TextView)findViewById(R.id.criteria_value));
		if (TextUtils.isEmpty(selection)) {
			removeImageView.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		} else {
            if (clickClearListener != null) {
                removeImageView.setVisibility(View.VISIBLE);
            }
			tv.setVisibility(View.VISIBLE);
		}
		tv.setText(selection);
	}

    /**
     * The forwarder is attached even when checkable is false; the caller's listener may be null,
     * and then changes are ignored.
     */
    public void setCheckable(boolean checkable, OnCheckedChangeListener checkListener) {
        checkbox.setVisibility(checkable ? VISIBLE : GONE);
        checkedChangeListener = checkListener;
        checkbox.setOnCheckedChangeListener(checkboxListener);
    }

    /**
     * Detaching around setChecked keeps changes made in code from reaching the caller's listener;
     * the forwarder is attached again afterwards.
     */
    public void setChecked(boolean checked) {
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(checked);
        checkbox.setOnCheckedChangeListener(checkboxListener);
    }

    public boolean isChecked() {
        return checkbox.isChecked();
    }

    /**
     * Unlike setChecked, the forwarder stays attached here, so a toggle does notify the listener.
     */
    public void toggle() {
        checkbox.toggle();
    }
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// A null argument only detaches the inner view's listener; the clickListener field keeps
		// its old value.
		if (l == null) {
			findViewById(R.id.criteria_selector).setOnClickListener(null);
		} else {
			clickListener = l;
			findViewById(R.id.criteria_selector).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					clickListener.onClick(GenericSelector.this);
				}
			});
		}
	}
	
	/**
	 * With null the icon is also hidden; with a listener it is shown even if the current value is
	 * empty.
	 */
	public void setOnClearClickListener(OnClickListener listener) {
		if (listener == null) {
			findViewById(R.id.criteria_remove).setOnClickListener(null);
			removeImageView.setVisibility(View.GONE);
		} else {
			clickClearListener = listener;
			findViewById(R.id.criteria_remove).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					clickClearListener.onClick(GenericSelector.this);
				}
			});
			removeImageView.setVisibility(View.VISIBLE);
		}
	}

    public void setShowHasChildren(boolean hasChildren) {   // TODO: implement
    }
}
