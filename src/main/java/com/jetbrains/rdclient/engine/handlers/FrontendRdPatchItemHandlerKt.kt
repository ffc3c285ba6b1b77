/*
 * Runs a block holding every provider's access token, finishing all tokens even when it throws.
 */
package com.jetbrains.rdclient.engine.handlers

fun <T> withHandlerContext(context: FrontendRdPatchHandlerContext, block: () -> T): T {
  val getTokens = FrontendPatchAccessTokenProvider.EP_NAME.extensions.map { it.getToken(context) }
  try {
    return block()
  }
  finally {
    getTokens.forEach { it.finish() }
  }
}
