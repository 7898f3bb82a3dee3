/*
 * Abstract record exposing a length, a name and a user id, with listeners told of completion
 * through onComplete.
 */
package com.obvalia.utils;

public abstract class BaseRecord {
    public abstract int getLength();

    public abstract String getName();

    public abstract long getUserId();

    public abstract void addRecordListener(RecordListener listener);

    public interface RecordListener {
        void onComplete();
    }
}
