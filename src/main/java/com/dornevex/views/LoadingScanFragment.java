/*
 * Fragment whose only work is inflating the loading scan layout.
 */
package com.dornevex.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornevex.R;

/**
 * Fragment showing the loading scan layout
 *
 */
public class LoadingScanFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_loadingscan, container, false);
    }
    
}
