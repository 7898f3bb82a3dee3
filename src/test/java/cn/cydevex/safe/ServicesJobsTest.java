/*
 * Checks DeleteDataService under Robolectric. It reads the process name from the service's
 * manifest entry, then builds a raw Binder transaction by hand and sends it to the binder returned
 * by onBind. The test then checks that the listed directory is gone and that a sibling file
 * remains.
 */
package cn.cydevex.safe;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    /** The service runs in a process of its own; bound, deleteData clears the paths it is given. */
    @Test
    public void boundServiceDeletesThePaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, DeleteDataService.class);
        // The service must run in its own process, named after the package with the :delete_data
        // suffix.
        assertEquals(app.getPackageName() + ":delete_data", app.getPackageManager().getServiceInfo(name, 0).processName);

        // A nested directory with a file in it, so the deletion has to remove a directory tree.
        File dir = new File(app.getFilesDir(), "lessons/cat");
        dir.mkdirs();
        Files.write(new File(dir, "word.txt").toPath(), "cat".getBytes());
        File keep = new File(app.getFilesDir(), "keep.txt");
        Files.write(keep.toPath(), "keep".getBytes());

        // create() runs onCreate before onBind asks for the binder.
        IBinder binder = Robolectric.buildService(DeleteDataService.class, new Intent().setComponent(name)).create().get()
                .onBind(new Intent().setComponent(name));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Arguments are written in the order the binder reads them: the interface token, an int,
        // then the list of paths.
        data.writeInterfaceToken("cn.cydevex.safe.DeleteDataInterface");
        data.writeInt(99999);
        data.writeStringList(List.of(new File(app.getFilesDir(), "lessons").getPath()));
        assertTrue(binder.transact(1, data, reply, 0));
        // readException throws if the service wrote an exception into the reply, so a failure
        // inside the call fails the test here.
        reply.readException();
        assertFalse(new File(app.getFilesDir(), "lessons").exists());
        // keep.txt lies outside the listed directory and must survive.
        assertTrue(keep.exists());
    }
}
