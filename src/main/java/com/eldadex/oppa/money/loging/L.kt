/*
 * Prints debug lines to standard output, each prefixed with the calling class, method and line
 * number, and only while Define.LOG_ENABLE is true. All three public methods take the same path:
 * they read the location property, which walks the current stack trace to find the first frame
 * outside this object.
 */
package com.eldadex.oppa.money.loging

import android.text.TextUtils
import com.eldadex.oppa.money.Define

object L {

    private val location: String
        get() {
            val clazz = L::class.java.name
            var caller = false
            for (stackTraceElement in Thread.currentThread().stackTrace) {
                try {
                    if (caller) {
                        if (!stackTraceElement.className.startsWith(clazz)) {
                            return "[" + getClassName(Class.forName(stackTraceElement.className)) + ":" + stackTraceElement.methodName + ":" + stackTraceElement.lineNumber + "]: "
                        }
                    } else if (stackTraceElement.className.startsWith(clazz)) {
                        caller = true
                    }
                } catch (ignored: ClassNotFoundException) {
                }

            }

            return "[]: "
        }

    fun d(str: String) {
        if (Define.LOG_ENABLE) {
            println(location + str)
        }
    }

    fun v(str: String) {
        if (Define.LOG_ENABLE) {
            println(location + str)
        }
    }

    fun e(str: String) {
        if (Define.LOG_ENABLE) {
            println(location + str)
        }
    }

    /**
     * Anonymous classes have an empty simpleName, so this climbs enclosingClass until it reaches a
     * named class; a null class yields "".
     */
    private fun getClassName(clazz: Class<*>?): String {
        var result = ""
        if (clazz != null) {
            result = if (!TextUtils.isEmpty(clazz.simpleName)) {
                clazz.simpleName
            } else {
                getClassName(clazz.enclosingClass)
            }
        }

        return result
    }
}
