/*
 * A reusable input row with a left label, an edit field, a right text and a right image, for
 * example a picture-code field with the picture shown beside it. Its children are inflated and
 * bound in onFinishInflate, so the setters can be used only after inflation. Each change to the
 * text is passed to a single listener. InputViewConfig applies several display settings in one
 * call.
 */
package com.alvevel.spelling.account.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;

import com.alvevel.spelling.R;
import com.obvalia.utils.DeviceUtils;

public class InputView extends ConstraintLayout {
    @BindView(R.id.text_left)
    protected TextView textLeft;
    @BindView(R.id.text_right)
    protected TextView textRight;
    @BindView(R.id.et_input)
    public EditText etInput;
    @BindView(R.id.img_right)
    protected ImageView imgRight;

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflates into this view itself and binds afterwards, which fills textLeft, etInput,
        // textRight and imgRight; before this they are null.
        LayoutInflater.from(getContext()).inflate(R.layout.input_view, this, true);
        ButterKnife.bind(this, this);
    }

    public void setRightText(String text) {
        textRight.setText(text);
    }

    /**
     * Sizes the image to keep its aspect ratio at a 40dp height. For example, a 120x40 bitmap with
     * 40dp equal to 120px gives a width of 3 × 120 = 360px. A null bitmap keeps the old width and
     * clears the image.
     */
    public void setRightDrawable(Bitmap value) {
        if (value != null) {
            // keep the image's aspect ratio at a fixed 40dp height
            imgRight.getLayoutParams().width = (int) (((float) value.getWidth() / value.getHeight()) *
                    DeviceUtils.dpToPx(40.0F, getContext()));
        }
        imgRight.setImageBitmap(value);
    }

    /**
     * One listener serves both the right text and the right image, so a tap on either is handled
     * the same way.
     */
    public void setRightClickListener(OnClickListener listener) {
        textRight.setOnClickListener(listener);
        imgRight.setOnClickListener(listener);
    }

    public void clearInput() {
        etInput.setText("");
    }

    public void setInput(String value) {
        etInput.setText(value);
    }

    public void setLeftText(String text) {
        textLeft.setText(text);
    }

    public void setHint(String hint) {
        etInput.setHint(hint);
    }

    /**
     * Never returns null; an empty field gives "".
     */
    public String getInput() {
        return etInput.getText() == null ? "" : etInput.getText().toString();
    }

    public void setDoneImeAction() {
        etInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The visible-password variation is combined with a password transformation, so the typed
     * characters are still masked on screen.
     */
    public void setPasswordInputType() {
        etInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_CLASS_TEXT);
        etInput.setTransformationMethod(new PasswordTransformationMethod());

    }

    /**
     * Applies every field, so any field left unset has its effect too: false flags hide the side
     * labels, null texts clear them, and a leftDrawableRes of 0 removes the left drawable.
     */
    public void setInputViewConfig(InputViewConfig config) {
        textRight.setText(config.rightText);
        textRight.setTextColor(config.rightTextColor);
        textLeft.setText(config.leftText);
        textLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, config.leftDrawableRes, 0);
        etInput.setHint(config.hint);
        if (config.leftVisible) {
            textLeft.setVisibility(View.VISIBLE);
        } else {
            textLeft.setVisibility(View.GONE);
        }

        if (config.rightVisible) {
            textRight.setVisibility(View.VISIBLE);
        } else {
            textRight.setVisibility(View.GONE);
        }
    }

    public interface OnInputChangedListener {
        public void onInputChanged(String input);
    }

    /**
     * Only one listener is held; setting another one replaces the previous one.
     */
    private OnInputChangedListener textChangedListener;

    public static class InputViewConfig {
        public String leftText;
        public boolean leftVisible;
        public int leftDrawableRes;

        public String rightText;
        public boolean rightVisible;
        public int rightTextColor;

        public String hint;
    }

    /**
     * Passes the whole current text to the listener, using "" when the text is null; it does
     * nothing while no listener is set.
     */
    @OnTextChanged(R.id.et_input)
    public void onTextChanged(CharSequence text, int start, int count, int after) {
        if (textChangedListener != null) {
            if (text != null) {
                textChangedListener.onInputChanged(text.toString());
            } else {
                textChangedListener.onInputChanged("");
            }
        }
    }

    public void setOnTextChangedListener(OnInputChangedListener listener) {
        textChangedListener = listener;
    }
}
