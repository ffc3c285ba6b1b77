package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Provides an access token that is held while a patch item handler runs, see [withHandlerContext].
 */
interface FrontendPatchAccessTokenProvider {
  /**
   * Called once per handled item; the returned token is finished after the handler block returns
   * or throws.
   */
  fun getToken(context: FrontendRdPatchHandlerContext) : AccessToken

  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<FrontendPatchAccessTokenProvider> = ExtensionPointName("com.intellij.rd.frontendPatchAccessTokenProvider")
  }
}
