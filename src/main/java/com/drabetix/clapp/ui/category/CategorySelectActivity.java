/*
 * Shows the category selection screen by inflating its layout on creation; the activity adds no
 * behaviour of its own.
 */
package com.drabetix.clapp.ui.category;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.drabetix.clapp.R;

public class CategorySelectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_select2);
    }
}
