/*
 * Replaces the handler inside a platform toast's TN object. It looks up TN's handleShow(IBinder)
 * and handleHide() once, then on each message invokes them by reflection and catches failures
 * instead of letting them reach the looper. A message with what 0 calls handleShow with msg.obj as
 * the window token; what 1 or 2 calls handleHide.
 */
package com.obvalia.utils.toast;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 替换Toast内部TN对象的Handler，通过反射调用handleShow()和handleHide()，
 * 并捕获显示时的BadTokenException。
 */
public class ToastHandler extends Handler {

    private Object target;
    private Method handleShowMethod;
    private Method handleHideMethod;

    ToastHandler(Object target) {
        this.target = target;
        try {
            // If either method is missing, its field stays null and the matching messages are
            // skipped rather than failing.
            handleShowMethod = target.getClass().getDeclaredMethod("handleShow", IBinder.class);
            handleShowMethod.setAccessible(true);
            handleHideMethod = target.getClass().getDeclaredMethod("handleHide");
            handleHideMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                IBinder token = (IBinder) msg.obj;
                if (handleShowMethod != null) {
                    try {
                        // An exception thrown inside handleShow, such as a BadTokenException from
                        // adding the window, arrives wrapped in InvocationTargetException and is
                        // printed.
                        handleShowMethod.invoke(target, token);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1:
            case 2:
                if (handleHideMethod != null) {
                    try {
                        handleHideMethod.invoke(target);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        super.handleMessage(msg);
    }
}
