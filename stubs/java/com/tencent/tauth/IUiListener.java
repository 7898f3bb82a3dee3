// Stand-in for the QQ Connect SDK (com.tencent.tauth), which no registry serves: the listener of a
// QQ login or share, as the app's callers use it.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
