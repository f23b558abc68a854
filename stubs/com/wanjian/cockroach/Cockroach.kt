// Stand-in for com.wanjian:cockroach, which no registry serves: a crash guard that hands every
// uncaught exception to the installed handler instead of letting the default handler end the process.
package com.wanjian.cockroach

object Cockroach {
    fun install(handler: (Thread?, Throwable) -> Unit) {
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable -> handler(thread, throwable) }
    }
}
