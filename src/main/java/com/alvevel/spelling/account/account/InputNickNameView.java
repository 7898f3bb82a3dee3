/*
 * Nickname input that trims the text after every edit so that, encoded as GBK, it stays within 16
 * bytes.
 */
package com.alvevel.spelling.account.account;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.obvalia.utils.CryptoUtils;
import com.obvalia.utils.Logger;

public class InputNickNameView extends InputView {
    public InputNickNameView(Context context) {
        super(context);
    }

    public InputNickNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputNickNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Logs the GBK byte length of the text after each edit, before any trimming.
                Logger.info("bytes: " + CryptoUtils.byteLength(s.toString(), "GBK"));
                String inText = s.toString();
                boolean needCut = false;
                // trim the nickname to at most 16 bytes in GBK
                while (CryptoUtils.byteLength(inText, "GBK") > 16) {
                    // Removes one char per pass. For example, nine 2-byte GBK characters make 18
                    // bytes, so one char is dropped to reach 16 and the loop stops.
                    inText = inText.substring(0, inText.length() - 1);
                    needCut = true;
                }

                if (needCut) {
                    // setText fires afterTextChanged again, but that second pass is already within
                    // the limit, so it changes nothing. The cursor is then moved to the end of the
                    // trimmed text.
                    etInput.setText(inText);
                    etInput.setSelection(etInput.getText().length());
                }
            }
        });


    }
}
