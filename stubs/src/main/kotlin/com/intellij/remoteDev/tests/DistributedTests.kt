// Stand-in for the host platform's distributed test mode, on when the host is started for it.
package com.intellij.remoteDev.tests

import com.intellij.openapi.application.Application

@Suppress("UnusedReceiverParameter")
fun Application.isDistributedTestMode(): Boolean = System.getProperty("idea.distributed.test.mode").toBoolean()
