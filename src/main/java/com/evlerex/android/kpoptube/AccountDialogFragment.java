/*
 * Shows a dialog where the user enters a username and password, checks them as they are typed, and
 * stores them in the default SharedPreferences under "caun" and "capwd". onCreateDialog fills the
 * fields from saved instance state first, then from arguments, then from preferences. onResume
 * replaces the OK button's click handler so that invalid input keeps the dialog open. OK, Cancel
 * and Reset all end in deliverResult, which reports to the attached context when it implements
 * AccountResultListener and otherwise to the target fragment. The static helpers read the stored
 * pair without showing the dialog.
 */
package com.evlerex.android.kpoptube;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evlerex.android.base.AlertDialogs;

public class AccountDialogFragment extends DialogFragment {

    /**
     * OK means the stored credentials changed; CANCEL covers the Cancel button and any save that
     * found nothing to change.
     */
    public enum AccountResult
    {
        OK,
        CANCEL
    }

    public interface AccountResultListener {
        void onAccountResult(AccountResult result, String username, String password);
    }

    public static AccountDialogFragment newInstance() {
        AccountDialogFragment instance = new AccountDialogFragment();
        return instance;
    }

    /**
     * Set in onAttach only when the host context implements the interface; when it is null,
     * deliverResult falls back to the target fragment.
     */
    private AccountResultListener resultListener;

    private TextInputLayout usernameLayout;
    private TextInputEditText usernameInput;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;

    /**
     * Values from when the dialog opened; saveCredentials compares against them to decide whether
     * to write.
     */
    private String savedUsername;
    private String savedPassword;

    /**
     * Field text to put back into the inputs, carried across recreation through the instance
     * state.
     */
    private String inputUsername;
    private String inputPassword;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof AccountResultListener) {
            resultListener = (AccountResultListener)context;
        } else {
            resultListener = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = getContext();

        // Restored state wins over arguments so that edits survive recreation. With neither, both
        // the opening and the input values start as the stored preferences, or an empty string
        // when absent.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            final Bundle arguments = getArguments();
            if (arguments != null) {
                restoreState(arguments);
            } else {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                savedUsername = preferences.getString("caun", "");
                savedPassword = preferences.getString("capwd", "");

                inputUsername = savedUsername;
                inputPassword = savedPassword;
            }
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View contentView = inflater.inflate(R.layout.dialog_account, null, false);

        // 계정
        usernameLayout = (TextInputLayout)contentView.findViewById(R.id.username_container);
        usernameInput = (TextInputEditText)contentView.findViewById(R.id.username_input);
        usernameInput.setText(inputUsername);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A trimmed length under 3 shows the error, e.g. " ab " trims to "ab" (2) and is
                // flagged; 3 or more clears it.
                if (s.toString().trim().length() < 3) {
                    usernameLayout.setError(getString(R.string.empty_username_error));
                } else {
                    usernameLayout.setError(null);
                }
            }
        });

        // Only the last character of the inserted text is checked. If it is one of the reserved
        // characters, the text is returned without it, so typing "a?" keeps "a". Returning null
        // accepts the insertion unchanged.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.length() < 1)
                    return null;

                char lastChar = source.charAt(source.length() - 1);

                //Put any special characters here.
                String reservedChars = "?:'\"*|/\\<>\n";
                if(reservedChars.indexOf(lastChar) > -1)
                    return source.subSequence(0, source.length() - 1);
                return null;
            }
        };
        // The reserved-character filter runs before the 10-character cap.
        usernameInput.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(10)});

        // 비밀번호
        passwordLayout = (TextInputLayout)contentView.findViewById(R.id.password_container);
        passwordInput = (TextInputEditText)contentView.findViewById(R.id.password_input);
        passwordInput.setText(inputPassword);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-blank character clears the error; whitespace alone counts as empty.
                if (s.toString().trim().length() < 1) {
                    passwordLayout.setError(getString(R.string.empty_password_error));
                } else {
                    passwordLayout.setError(null);
                }
            }
        });
        // Caps the password at 5 characters.
        passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });


        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.account_settings);
        // Left empty because onResume installs the real click handler; a builder listener would
        // dismiss the dialog even on invalid input.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deliverResult(AccountResult.CANCEL, "", "");
            }
        });
        // Reset writes empty credentials. The result is OK if something was stored, otherwise
        // CANCEL because nothing changed.
        builder.setNeutralButton(R.string.reset_account, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveCredentials("", "");
            }
        });

        builder.setView(contentView);
        final AlertDialog dialog = builder.create();

        // The watchers fire only on edits, so the text filled in above is checked here when the
        // dialog first appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface iface) {
                if (usernameInput.getText().toString().trim().length() < 3) {
                    usernameLayout.setError(getString(R.string.empty_username_error));
                }
                if (passwordInput.getText().toString().trim().length() < 1) {
                    passwordLayout.setError(getString(R.string.empty_password_error));
                }
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The button exists only once the dialog is shown, so the handler is attached here rather
        // than in onCreateDialog. Setting it directly on the Button bypasses AlertDialog's
        // automatic dismiss.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = (Button) dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean wantToCloseDialog = false;

                    String username = usernameInput.getText().toString().trim();
                    String password = passwordInput.getText().toString().trim();

                    // Uses the same rules as the watchers: a trimmed username of at least 3
                    // characters and a non-empty trimmed password. On failure an alert is shown
                    // and the account dialog stays open.
                    if (TextUtils.isEmpty(username) || username.length() < 3 || TextUtils.isEmpty(password)) {
                        AlertDialogs.showAlertDialog(
                                getContext(),
                                R.string.error, R.string.empty_username_password_error, true,
                                android.R.string.ok, null,
                                0, null,
                                0, null
                        );
                    } else {
                        wantToCloseDialog = true;
                    }

                    if (wantToCloseDialog) {
                        // The values are saved trimmed, then the dialog is closed by hand because
                        // the automatic dismiss was bypassed.
                        saveCredentials(username, password);
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    private void restoreState(@NonNull Bundle savedInstanceState) {
        savedUsername = savedInstanceState.getString("caun", "");
        savedPassword = savedInstanceState.getString("capwd", "");
        inputUsername = savedInstanceState.getString("cauni", "");
        inputPassword = savedInstanceState.getString("capwdi", "");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the opening values and the current trimmed field text under four keys;
        // restoreState reads them back with an empty-string default.
        outState.putString("caun", savedUsername);
        outState.putString("capwd", savedPassword);

        inputUsername = usernameInput.getText().toString().trim();
        outState.putString("cauni", inputUsername);

        inputPassword = passwordInput.getText().toString().trim();
        outState.putString("capwdi", inputPassword);
    }

    private void saveCredentials(String username, String password) {
        AccountResult result = AccountResult.CANCEL;
        // Writes and reports OK only if either value differs from what the dialog opened with. For
        // example, opening with "abc"/"12" and confirming "abc"/"12" gives CANCEL and no write.
        if (!savedUsername.equals(username) || !savedPassword.equals(password)) {
            final Context context = getContext();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("caun", username);
            editor.putString("capwd", password);
            // commit writes synchronously, so readCredentials sees the new pair right away.
            editor.commit();
            result = AccountResult.OK;
        }
        deliverResult(result, username, password);
    }

    private void deliverResult(AccountResult result, String username, String password) {
        if (resultListener != null) {
            resultListener.onAccountResult(result, username, password);
        } else {
            // Used when the host activity is not a listener; any other target is ignored and the
            // result goes nowhere.
            final Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof AccountResultListener) {
                ((AccountResultListener) targetFragment).onAccountResult(result, username, password);
            }
        }
    }

    /**
     * Fills credentials[0] and credentials[1] with the stored pair, so the array needs at least
     * two slots. Returns true when the pair fails the dialog's rules, meaning an account still has
     * to be entered.
     */
    public static boolean readCredentials(Context context, String[] credentials) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String username = preferences.getString("caun", "");
        String password = preferences.getString("capwd", "");

        credentials[0] = username;
        credentials[1] = password;

        return TextUtils.isEmpty(username) || username.length() < 3 || TextUtils.isEmpty(password);
    }

    public static String combineAccount(String username, String domain) {
        // No checks are made, e.g. "abc" and "host" give "abc@host".
        return username + "@" + domain;
    }

}
