package com.jalrafen.audiobible.activity;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Pattern;

class FSAccountCreatorActivity$1 implements TextWatcher {
    public final FSAccountCreatorActivity activity;

    public FSAccountCreatorActivity$1(FSAccountCreatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String password = this.activity.binding.editNewPassword.getText().toString();
        // An empty field hides all bars. The pattern needs 8 or more characters with an upper case
        // letter, a lower case letter, a digit and a symbol, where underscore counts as a symbol.
        // So "Abcdef1!" is scored by Zxcvbn, while "abcdefg1" shows as bad.
        if (password.isEmpty()) {
            this.activity.setPasswordStrength(-1);
        } else if (!Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?([^\\w\\s]|[_])).{8,}$").matcher(password).matches()) {
            // Passwords that miss the basic rules are shown as the weakest
            this.activity.setPasswordStrength(0);
        } else {
            this.activity.setPasswordStrength(this.activity.strengthEstimator.measure(password).getScore());
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
