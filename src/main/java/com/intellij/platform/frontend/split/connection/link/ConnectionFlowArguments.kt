package com.intellij.platform.frontend.split.connection.link

import java.net.URI

/**
 * A request to connect: who connects, and the join link to connect to.
 */
class ConnectionFlowArguments(val userName: String, val url: URI)
