package com.galsario.remote.selection;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches an input field: after every change the text is checked with validate, and
 * onValidChanged hears when the answer turns (it starts as not valid).
 */
public abstract class InputValidator<T> implements TextWatcher {
    private boolean valid = false;

    public InputValidator(EditText editText) {
        editText.addTextChangedListener(this);
    }

    protected abstract boolean validate(T value);

    protected abstract void onValidChanged(boolean valid);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterTextChanged(Editable s) {
        boolean now = validate((T) s.toString());
        if (now != valid) {
            valid = now;
            onValidChanged(now);
        }
    }
}
