/*
 * A single-line EditText that reports each change of its text to one OnSearchListener; the
 * listener can be set or replaced at any time after construction, and until it is set, changes are
 * dropped.
 */
package com.zenrania.android.gpstrackingapp.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field used as the search item's action view. Each change of its text goes to the listener.
 */
public class FakeSearchView extends EditText {

    private OnSearchListener listener;

    public FakeSearchView(Context context) {
        this(context, null);
    }

    public FakeSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the query on one line, so Enter does not add a newline to the text.
        setSingleLine();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires for every edit, including setText and clearing to empty, and s is the
                // whole current text, so the listener always gets the full query rather than the
                // change.
                if (listener != null) {
                    listener.onSearchQueryChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    public interface OnSearchListener {
        void onSearchQueryChanged(CharSequence query);
    }
}
