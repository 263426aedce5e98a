package com.jetbrains.app.logger

/**
 * The application's logger; its records go to the JDK's java.util.logging.
 */
object Logger

/**
 * Logs [message] at java.util.logging's FINE level.
 */
fun Logger.debug(message: String) {
    // Handlers see these records only if they are attached to the logger named after this object's
    // class.
    java.util.logging.Logger.getLogger(Logger::class.java.name).fine(message)
}
