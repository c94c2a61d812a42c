/*
 * Serializes ActiveAndroid database work, across threads through synchronized static methods and
 * across processes through an exclusive lock on a file in app storage. initDatabase must run
 * first, since it sets the lock file that withLock opens for every later call; each public method
 * wraps one operation in withLock and logs its SQL and arguments.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class LockedDatabase {

    private static final String TAG = "i";
    private static File lockFile;

    public static synchronized void initDatabase(Context context) {

        // 获取文件锁文件
        lockFile = context.getFileStreamPath("activeandroid_database_access.lock");

        // 初始化数据库
        withLock(() -> executeInit(context));
    }

    public static synchronized void delete(From from) {

        withLock(() -> executeDelete(from));
    }

    /**
     * Returns the value of Model.save, which ActiveAndroid gives as the row id.
     */
    public static synchronized long insert(Model model) {

        return (Long) withLock(() -> executeInsert(model));
    }

    public static synchronized void update(Set set) {

        withLock(() -> executeUpdate(set));
    }

    public static synchronized <E extends Model> E selectSingle(From from) {

        return (E) withLock(() -> executeSelectSingle(from));
    }

    public static synchronized <E extends Model> List<E> select(From from) {

        return (List) withLock(() -> executeSelect(from));
    }

    private static Object executeInit(Context context) {

        Log.d(TAG, "初始化数据库");
        ActiveAndroid.initialize(context);
        return null;
    }

    private static Object executeSelectSingle(From from) {

        Log.d(TAG, "selectSingle:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
        return from.executeSingle();
    }

    private static Object executeInsert(Model model) {

        Log.d(TAG, "insert:" + model);
        return model.save();
    }

    private static Object executeSelect(From from) {

        Log.d(TAG, "select:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
        return from.execute();
    }

    private static Object executeUpdate(Set set) {

        Log.d(TAG, "update:" + set.toSql() + ":" + Arrays.toString(set.getArguments()));
        set.execute();
        return null;
    }

    private static Object executeDelete(From from) {

        Log.d(TAG, "delete:" + from.toSql() + ":" + Arrays.toString(from.getArguments()));
        from.execute();
        return null;
    }

    /**
     * Opens the lock file, blocks in channel.lock until no other process holds it, runs the
     * supplier, then releases. Any exception reaches the caller as a RuntimeException wrapping it.
     * The synchronized callers matter here, because FileChannel.lock throws
     * OverlappingFileLockException when two threads of one process lock the same file.
     */
    private static Object withLock(Supplier<Object> supplier) {

        FileChannel channel = null;
        FileLock lock = null;
        Object value = null;
        Log.d(TAG, "请求数据库锁==========");
        try {
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        try {
            lock = channel.lock();
            value = supplier.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                lock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Closing the channel also closes the RandomAccessFile it came from, so no other
                // handle is left open.
                channel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "释放数据库锁==========");
        }

        return value;
    }
}
