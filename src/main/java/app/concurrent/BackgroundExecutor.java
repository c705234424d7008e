/*
 * Supplies a fixed pool of four threads from NamedThreadFactory, a lock object, a main Handler
 * field that starts null, and a static factory that builds Handlers on a given Looper.
 */
package app.concurrent;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.handler.HandlerFactory;

import tasks.TaskExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor extends TaskExecutor {
    public final Object lock = new Object();
    public volatile Handler mainHandler = null;
    public final ExecutorService executor;

    public BackgroundExecutor() {
        executor = Executors.newFixedThreadPool(4, new NamedThreadFactory());
    }

    public static Handler createHandler(Looper looper) {
        // From Android P on, HandlerFactory builds the handler; on earlier releases the hidden
        // constructor is called with a null callback and async set to TRUE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return HandlerFactory.createHandler(looper);
        }
        // Older releases hide the asynchronous constructor, so it is reached by reflection.
        try {
            return Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE).newInstance(looper, null, Boolean.TRUE);
        } catch (IllegalAccessException illegalAccessException) {
            return new Handler(looper);
        } catch (InstantiationException instantiationException) {
            return new Handler(looper);
        } catch (NoSuchMethodException noSuchMethodException) {
            return new Handler(looper);
        } catch (InvocationTargetException invocationTargetException) {
            return new Handler(looper);
        }
    }
}
