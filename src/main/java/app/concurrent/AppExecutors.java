/*
 * Holds one lazily created AppExecutors with its own BackgroundExecutor, using double-checked
 * locking so that concurrent first callers get the same instance.
 */
package app.concurrent;

import tasks.TaskExecutor;

public final class AppExecutors extends TaskExecutor {
    public static volatile AppExecutors instance;
    public final BackgroundExecutor backgroundExecutor = new BackgroundExecutor();

    public static AppExecutors getInstance() {
        // Once the field is set, reading the volatile field skips the lock.
        if (instance != null) {
            return instance;
        }
        synchronized (AppExecutors.class) {
            if (instance == null) {
                instance = new AppExecutors();
            }
        }
        return instance;
    }
}
