/*
 * A NavigationBar variant whose middle is a text field: it inflates its own layout, fills the
 * inherited view fields, and routes text, hint, selection, editor-action and watcher calls to that
 * field. The right-hand icon is looked up by id on each use rather than stored, and
 * setOnClickListener is redirected to that icon instead of the bar itself. The divider's
 * visibility is rewritten by setSearchMode and setRightText, so whichever of those runs last
 * decides it.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.spelling.R;

public class SearchBar extends NavigationBar {

    private EditText input;
    private View divider;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_search_bar, this);
        // getViews must run before applyAttributes, which uses divider and rightText.
        getViews();
        if (attrs != null) {
            applyAttributes(context, attrs);
        }
    }

    @Override
    void getViews() {
        contentView = findViewById(R.id.vgContent);
        backImage = findViewById(R.id.ivBack);
        rightContainer = findViewById(R.id.vgRight);
        input = findViewById(R.id.edtInput);
        divider = findViewById(R.id.dividerExtend);
        rightText = findViewById(R.id.tvRight);
    }

    @Override
    void applyAttributes(Context context, AttributeSet attributeSet) {
        // Attribute values are not read; this only hides the divider and bolds the right text.
        divider.setVisibility(GONE);
        rightText.getPaint().setFakeBoldText(true);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        input.setOnEditorActionListener(listener);
    }
    
    public void setHint(String hintId) {
        // A null or empty hint clears the hint.
        if (TextUtils.isEmpty(hintId)) {
            input.setHint("");
        } else {
            input.setHint(hintId);
        }
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
    }

    public void setSelection(int start) {
        input.setSelection(start);
    }
    
    public void clearText() {
        input.setText("");
    }
    
    public void addTextWatcher(TextWatcher watcher) {
        if (watcher != null) {
            input.addTextChangedListener(watcher);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        SearchBar.this.findViewById(R.id.ivRight).setOnClickListener(listener);
    }

    public void setSearchMode(boolean isSearch) {
        // Search mode hides the right icon and puts the search icon at the start of the field; the
        // other mode shows the icon and removes that drawable, and the divider is shown either
        // way.
        if (isSearch) {
            SearchBar.this.findViewById(R.id.ivRight).setVisibility(View.GONE);
            divider.setVisibility(VISIBLE);
            input.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_white, 0, 0, 0);
        } else {
            SearchBar.this.findViewById(R.id.ivRight).setVisibility(View.VISIBLE);
            divider.setVisibility(VISIBLE);
            input.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void setRightImageResource(int rightImage) {
        // A resource id of 0 hides the icon instead of clearing its image.
        if (rightImage == 0) {
            SearchBar.this.findViewById(R.id.ivRight).setVisibility(View.GONE);
        } else {
            ImageView view = (ImageView)SearchBar.this.findViewById(R.id.ivRight);
            view.setImageResource(rightImage);
            SearchBar.this.findViewById(R.id.ivRight).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setRightText(String text) {
        // The divider shows only while the right text is empty.
        if (TextUtils.isEmpty(text)) {
            rightText.setText("");
            divider.setVisibility(VISIBLE);
        } else {
            rightText.setText(text);
            divider.setVisibility(GONE);
        }
    }

    public ImageView getBackButton() {
        return backImage;
    }
}
