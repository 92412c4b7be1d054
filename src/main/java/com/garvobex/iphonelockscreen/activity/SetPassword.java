/*
 * Lets the user set or change a 4–6 digit PIN that is kept in shared preferences under
 * LockConstant.password. All input runs through one TextWatcher that acts as a small state machine
 * driven by two flags. When a PIN is already stored, the user must first type it correctly, and
 * only then does the screen switch to new-PIN entry. A new PIN is entered once, then confirmed by
 * typing it again; a match is saved and closes the activity, while a mismatch restarts entry. The
 * continue button and the show/hide icons are handled in onClick.
 */
package com.garvobex.iphonelockscreen.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvobex.iphonelockscreen.utils.LockConstant;
import com.zenneto.garvobex.R;

public class SetPassword extends Base implements View.OnClickListener {

    protected ImageView iv_back;
    private TextView tv_hint, tv_continue;
    private EditText et_enter_pswrd;
    private ImageView iv_enter_pswrd_hide, iv_enter_pswrd_show;
    /**
     * isNoPassword is true while a new PIN is being typed and false while the old PIN is being
     * checked. isConfirm is true during the second, confirming entry.
     */
    private boolean isNoPassword, isConfirm;
    /**
     * entered_pass holds the stored PIN; confirm_pass holds the first entry of the new PIN, which
     * the confirming entry must equal.
     */
    private String entered_pass, confirm_pass;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_passcode);

        preferences = getSharedPreferences(LockConstant.mypref, MODE_PRIVATE);
        editor = preferences.edit();

        init();
        bindView();
    }

    private void init() {
        iv_back = findViewById(R.id.iv_back);
        tv_hint = findViewById(R.id.tv_hint);
        et_enter_pswrd = findViewById(R.id.et_enter_pswrd);
        iv_enter_pswrd_hide = findViewById(R.id.iv_enter_pswrd_hide);
        iv_enter_pswrd_show = findViewById(R.id.iv_enter_pswrd_show);
        tv_continue = findViewById(R.id.tv_continue);
    }

    private void bindView() {
        Handler handler = new Handler();
        // Simulate a tap on the input so it gets focus and the keyboard opens
        Runnable r = new Runnable() {
            public void run() {
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis();
                float x = 0.0f;
                float y = 0.0f;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_DOWN,
                        x,
                        y,
                        metaState
                );

                et_enter_pswrd.dispatchTouchEvent(motionEvent);

                motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        x,
                        y,
                        metaState
                );

                et_enter_pswrd.dispatchTouchEvent(motionEvent);
            }
        };

        // The simulated tap runs 300 ms after bindView, not at once.
        handler.postDelayed(r, 300);
        isConfirm = false;
        // The default "" means no PIN is stored, so the screen goes straight to new-PIN entry.
        entered_pass = preferences.getString(LockConstant.password, "");
        if (entered_pass != null) {
            if (!entered_pass.equals("")) {
                tv_hint.setText("Enter your old PIN");
                isNoPassword = false;
                tv_continue.setVisibility(View.GONE);
            } else {
                tv_hint.setText("Enter 4-6 digits");
                isNoPassword = true;
                tv_continue.setVisibility(View.GONE);
            }
        }

        et_enter_pswrd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every setText("") below re-enters this method with length 0 before the flag
                // changes that follow it. The branches are written so that this reentrant call
                // only hides the continue button or does nothing.
                int length = s.length();
                if (isNoPassword) {
                    if (!isConfirm) {
                        // The continue button offers an early advance once at least 4 digits have
                        // been typed.
                        if (length >= 4) {
                            tv_continue.setVisibility(View.VISIBLE);
                        } else {
                            tv_continue.setVisibility(View.GONE);
                        }
                        // A sixth digit advances automatically. The reentrant call from
                        // setText("") still sees isConfirm false and length 0, so it only hides
                        // the button; isConfirm is then set.
                        if (length == 6) {
                            tv_hint.setText("Confirm your PIN");
                            confirm_pass = et_enter_pswrd.getText().toString();
                            et_enter_pswrd.setText("");
                            isConfirm = true;
                            tv_continue.setVisibility(View.GONE);
                        }
                    } else {
                        // The comparison happens once the entry reaches the length of the first
                        // entry. confirm_pass is at least 4 characters here, so the cleared field,
                        // at length 0, never triggers it.
                        if (length == confirm_pass.length()) {
                            if (s.toString().equals(confirm_pass)) {
                                // Only a matching confirmation is persisted; the activity then
                                // closes.
                                editor.putString(LockConstant.password, confirm_pass).apply();
                                finish();
                            } else {
                                tv_hint.setText("Enter your new PIN");
                                isConfirm = false;
                                et_enter_pswrd.setText("");
                                Toast.makeText(SetPassword.this, "No match PIN", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    // The old PIN is compared when the entry reaches the stored length. For
                    // example, with a stored "1234", the check runs on the fourth digit, and a
                    // wrong value clears the field and shows a toast.
                    if (length == entered_pass.length()) {
                        if (s.toString().equals(entered_pass)) {
                            tv_hint.setText("Enter your new PIN");
                            // The reentrant call here still sees isNoPassword false and length 0,
                            // which differs from the stored length, so it does nothing. The mode
                            // flags are switched afterwards.
                            et_enter_pswrd.setText("");
                            isNoPassword = true;
                            isConfirm = false;
                            tv_continue.setVisibility(View.GONE);
                        } else {
                            tv_hint.setText("Enter your old PIN");
                            et_enter_pswrd.setText("");
                            isConfirm = false;
                            tv_continue.setVisibility(View.GONE);
                            Toast.makeText(SetPassword.this, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_continue:
                // The same transition as the automatic advance at six digits, used for 4- or
                // 5-digit PINs.
                tv_hint.setText("Confirm your PIN");
                confirm_pass = et_enter_pswrd.getText().toString();
                et_enter_pswrd.setText("");
                isConfirm = true;
                tv_continue.setVisibility(View.GONE);
                break;
            case R.id.iv_enter_pswrd_hide:
                iv_enter_pswrd_show.setVisibility(View.VISIBLE);
                iv_enter_pswrd_hide.setVisibility(View.GONE);
                // Masks the digits and swaps in the "show" icon; the reverse case below shows the
                // plain digits.
                et_enter_pswrd.setTransformationMethod(new PasswordTransformationMethod());
                // Puts the cursor back at the end of the text after the transformation method is
                // replaced.
                et_enter_pswrd.setSelection(et_enter_pswrd.getText().length());
                break;
            case R.id.iv_enter_pswrd_show:
                iv_enter_pswrd_show.setVisibility(View.GONE);
                iv_enter_pswrd_hide.setVisibility(View.VISIBLE);
                et_enter_pswrd.setTransformationMethod(new HideReturnsTransformationMethod());
                et_enter_pswrd.setSelection(et_enter_pswrd.getText().length());
                break;
        }
    }

}
