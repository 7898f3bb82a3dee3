/*
 * Runs an Android message loop on its own thread and passes each message to the subclass's
 * processMessage on that thread. Messages posted before run has built its handler are buffered.
 * Under the lock that postMessage also takes, run replays them in order, then publishes the
 * handler and drops the buffer.
 */
package com.obvalia.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public abstract class LooperThread extends Thread {
  public void quit() {
    if (looper != null) {
      looper.quit();
      looper = null;
      handler = null;
    }
  }

  public void postMessage(Message message) {
    Handler h = handler;
    if (h == null) {
      // Rechecks under the lock so no message is buffered after run has replayed the buffer; once
      // the buffer is null, as after quit, the message is dropped.
      synchronized (this) {
        h = handler;
        if (h == null) {
          if (pendingMessages != null) {
            pendingMessages.add(message);
          }
          return;
        }
      }
    }

    h.sendMessage(message);
  }

  @Override
  public void run() {
    Logger.verbose("enter");

    Looper.prepare();

    looper = Looper.myLooper();
    MessageHandler h = new MessageHandler();

    synchronized (this) {
      for (Message message : pendingMessages) {
        h.sendMessage(message);
      }

      handler = h;
      pendingMessages = null;
    }

    Looper.loop();

    Logger.verbose("exit");
  }

  protected abstract void processMessage(Message message);

  @SuppressLint("HandlerLeak")
  private class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
      processMessage(message);
    }
  }

  private Looper looper;
  private Handler handler;
  private ArrayList<Message> pendingMessages = new ArrayList<Message>();
}
