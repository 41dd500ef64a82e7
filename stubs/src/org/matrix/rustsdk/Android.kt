/*
 * Stand-in for the chat SDK's Android glue, which binds the native library to the JVM.
 * The SDK stand-in needs no native code, so it only records the application context.
 */
package org.matrix.rustsdk

import android.content.Context

object Android {
    @Volatile
    internal var context: Context? = null

    fun init(context: Context) {
        this.context = context
    }
}
