/*
 * Connects SendShellPaperActivity's annotated fields and handlers to views in the source view. The
 * constructor looks up each view by id, failing for any that is missing or of the wrong type, and
 * assigns it to the activity's field. It adds text watchers to both count fields that forward
 * onTextChanged to onPartCountChange, and sets a debouncing click listener on the send button that
 * calls send. unbind reverses all of this once: it nulls the fields and removes both watchers and
 * the click listener, and it throws if called again.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.spelling.R;

public class SendShellPaperActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a second unbind is detected.
     */
    private SendShellPaperActivity target;
    /**
     * The count views and their watchers are kept so unbind can remove exactly the listeners added
     * here.
     */
    private View shellCountView;
    private View partCountView;
    private TextWatcher shellCountWatcher;
    private TextWatcher partCountWatcher;
    private View sendConfirmView;

    @UiThread
    public SendShellPaperActivity_ViewBinding(SendShellPaperActivity target, View source) {
        this.target = target;

        target.textShellTitle = Utils.findRequiredViewAsType(source, R.id.text_shell_title, "field 'textShellTitle'", TextView.class);
        // The lookup message names both the field and the method, so a missing view reports
        // everything bound to this id.
        View view = Utils.findRequiredView(source, R.id.text_shell_count, "field 'textShellCount' and method 'onPartCountChange'");
        target.textShellCount = Utils.castView(view, R.id.text_shell_count, "field 'textShellCount'", EditText.class);
        shellCountView = view;
        // Only onTextChanged forwards to the activity; the other two callbacks are empty because
        // the handler is bound to that event alone.
        shellCountWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onPartCountChange(p0, p1, p2, p3);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(shellCountWatcher);
        target.textShellHave = Utils.findRequiredViewAsType(source, R.id.text_shell_have, "field 'textShellHave'", TextView.class);
        target.vgPart = Utils.findRequiredView(source, R.id.vg_part, "field 'vgPart'");
        // The part count field gets its own watcher with the same forwarding, so both fields drive
        // the same handler.
        view = Utils.findRequiredView(source, R.id.text_shell_part_count, "field 'textShellPartCount' and method 'onPartCountChange'");
        target.textShellPartCount = Utils.castView(view, R.id.text_shell_part_count, "field 'textShellPartCount'", EditText.class);
        partCountView = view;
        partCountWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onPartCountChange(p0, p1, p2, p3);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(partCountWatcher);
        target.textShellTotalPeople = Utils.findRequiredViewAsType(source, R.id.text_shell_total_people, "field 'textShellTotalPeople'", TextView.class);
        target.textWishText = Utils.findRequiredViewAsType(source, R.id.text_wish_text, "field 'textWishText'", EditText.class);
        target.textShellRandomDesc = Utils.findRequiredViewAsType(source, R.id.text_shell_random_desc, "field 'textShellRandomDesc'", TextView.class);
        view = Utils.findRequiredView(source, R.id.text_send_confirm, "field 'textSendConfirm' and method 'send'");
        target.textSendConfirm = Utils.castView(view, R.id.text_send_confirm, "field 'textSendConfirm'", TextView.class);
        sendConfirmView = view;
        // The debouncing listener ignores further clicks until the main thread resets it, so two
        // quick taps call send once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.send();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copying the target into a local first lets its fields be cleared after this.target is
        // set to null.
        SendShellPaperActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.textShellTitle = null;
            target.textShellCount = null;
            target.textShellHave = null;
            target.vgPart = null;
            target.textShellPartCount = null;
            target.textShellTotalPeople = null;
            target.textWishText = null;
            target.textShellRandomDesc = null;
            target.textSendConfirm = null;
            ((TextView) shellCountView).removeTextChangedListener(shellCountWatcher);
            shellCountWatcher = null;
            shellCountView = null;
            ((TextView) partCountView).removeTextChangedListener(partCountWatcher);
            partCountWatcher = null;
            partCountView = null;
            // Clearing the click listener stops taps from calling send on an unbound activity.
            sendConfirmView.setOnClickListener(null);
            sendConfirmView = null;
        }
    }
}
