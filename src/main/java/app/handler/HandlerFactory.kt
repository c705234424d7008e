/*
 * Builds Handler instances for a Looper, preferring asynchronous ones whose messages are not held
 * back by synchronization barriers. At class load it also tries to wrap a main-looper handler in a
 * coroutine HandlerContext.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerContext

abstract class HandlerFactory
{
    companion object
    {
        @Volatile
        private var choreographer: Choreographer? = null

        init
        {
            // Main-looper dispatcher; null when the handler cannot be created
            val mainContext = runCatching {
                HandlerContext(
                    createHandler(
                        Looper.getMainLooper()
                    )
                )
            }.getOrNull()
        }

        @JvmStatic
        fun createHandler(looper: Looper): Handler {
            // From API 28 the public static Handler.createAsync is reached by reflection. Below
            // that, the hidden (Looper, Callback, boolean) constructor is used with async set to
            // true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return method.invoke(null, looper) as Handler
            }

            try {
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType!!
                )
                return constructor.newInstance(looper, null, true)
            }
            catch (e: NoSuchMethodException)
            {
                return Handler(looper)
            }
        }
    }
}
