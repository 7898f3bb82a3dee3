/*
 * Hand-written Binder stub for a one-method remote interface: transaction code 1 carries an int
 * followed by a string list, and onTransact checks the interface token, reads both values in that
 * order and calls deleteData. Subclasses supply deleteData.
 */
package cn.cydevex.safe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface DeleteDataRemote extends IInterface {
    void deleteData(int pid, List<String> paths);

    abstract class DeleteDataRemoteStub extends Binder implements DeleteDataRemote {

        /**
         * Token returned for INTERFACE_TRANSACTION and checked by enforceInterface, so a caller
         * must write this exact string first or code 1 throws SecurityException.
         */
        private static final String DESCRIPTOR = "cn.cydevex.safe.DeleteDataInterface";

        public DeleteDataRemoteStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    this.deleteData(data.readInt(), data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
