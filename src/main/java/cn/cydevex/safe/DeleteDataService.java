/*
 * Bound service whose stub, on deleteData, kills the given process, recursively deletes each
 * listed path, then stops itself and kills its own process, so this process ends after every call.
 */
package cn.cydevex.safe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obvalia.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Describe: delete data in a separate process
 */

public class DeleteDataService extends Service {

    private DeleteDataRemote.DeleteDataRemoteStub binder
            = new DeleteDataRemote.DeleteDataRemoteStub() {
        @Override
        public void deleteData(int pid, List<String> paths) {
            android.os.Process.killProcess(pid);
            for (String path : paths) {
                // A path that is missing or fails to delete is left to FileUtils; the loop simply
                // goes on to the next one.
                FileUtils.deleteRecursively(new File(path));
            }
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
