package com.jetbrains.rdserver.unattendedHost.connection

/**
 * The build of the runtime the host runs on, which a client can fetch the same of; null when the
 * runtime does not tell.
 */
internal fun getJreBuild(): String? = System.getProperty("java.runtime.version")
