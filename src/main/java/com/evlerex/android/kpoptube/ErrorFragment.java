/*
 * Displays a single error message as a whole fragment view. The message travels under the key
 * "aet": newInstance puts it in the arguments, and onCreate reads it from saved state after
 * recreation or from the arguments on first creation. onSaveInstanceState writes it back, so the
 * message survives recreation.
 */
package com.evlerex.android.kpoptube;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class ErrorFragment extends Fragment {
    private String errorMessage;

    public static ErrorFragment newInstance(String message) {
        ErrorFragment instance = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString("aet", message);
        instance.setArguments(args);
        return instance;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            errorMessage = savedInstanceState.getString("aet");
        } else {
            // Expects the arguments that newInstance sets.
            errorMessage = getArguments().getString("aet");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        TextView textView = (TextView) view.findViewById(R.id.error_text);
        textView.setText(errorMessage);
        return view;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("aet", errorMessage);
    }
}
