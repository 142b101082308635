/*
 * A map fragment that adds nothing to the Google Maps support fragment it extends.
 */
package com.drabetix.clapp.ui.fragments;

import com.google.android.gms.maps.SupportMapFragment;

public class AdMapFragment extends SupportMapFragment
{
}
