/*
 * Binds InputView's four child views by id and connects the edit field's text changes to
 * InputView.onTextChanged through a TextWatcher. The binding stores the EditText and the watcher
 * so that unbind can detach exactly that watcher later. unbind clears the fields and the stored
 * references and may run only once; a second call throws because target is already null.
 */
package com.alvevel.spelling.account.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class InputView_ViewBinding implements Unbinder {
  private InputView target;

  private View etInputView;
  private TextWatcher etInputTextWatcher;

  @UiThread
  public InputView_ViewBinding(final InputView target, View source) {
    this.target = target;

    View view;
    target.textLeft = Utils.findRequiredViewAsType(source, R.id.text_left, "field 'textLeft'", TextView.class);
    // The EditText is looked up as a plain View first so the same reference can be kept for
    // removing the watcher, then cast to EditText for the field.
    view = Utils.findRequiredView(source, R.id.et_input, "field 'etInput' and method 'onTextChanged'");
    target.etInput = Utils.castView(view, R.id.et_input, "field 'etInput'", EditText.class);
    etInputView = view;
    // Only onTextChanged is forwarded; the before and after callbacks are left empty.
    etInputTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(etInputTextWatcher);
    target.textRight = Utils.findRequiredViewAsType(source, R.id.text_right, "field 'textRight'", TextView.class);
    target.imgRight = Utils.findRequiredViewAsType(source, R.id.img_right, "field 'imgRight'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clears the fields, then removes the watcher from the stored view, so later edits no longer
    // reach the released InputView.
    InputView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textLeft = null;
    target.etInput = null;
    target.textRight = null;
    target.imgRight = null;

    ((TextView) etInputView).removeTextChangedListener(etInputTextWatcher);
    etInputTextWatcher = null;
    etInputView = null;
  }
}
