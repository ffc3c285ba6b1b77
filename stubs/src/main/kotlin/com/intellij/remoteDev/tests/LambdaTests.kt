// Stand-in for the host platform's test bridges: the lambda and distributed test modes, on when the
// host is started for them, and the services by which a test waits for the other side's events.
package com.intellij.remoteDev.tests

import com.intellij.openapi.application.Application

fun isLambdaTestMode(application: Application): Boolean = System.getProperty("idea.lambda.test.mode").toBoolean()

/** Waits until the other side has handled the protocol events sent before the call. */
interface LambdaTestBridge {
  suspend fun syncProtocolEvents()
}

interface DistributedTestBridge {
  suspend fun syncProtocolEvents()
}
