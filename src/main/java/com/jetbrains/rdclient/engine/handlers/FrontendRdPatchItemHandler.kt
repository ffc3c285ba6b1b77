package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion

/**
 * An EP that handles patch items.
 * [TVersion] and [TItem] refer to the corresponding [com.jetbrains.rd.ide.model.RdPatchItemVersion] and [com.jetbrains.rd.ide.model.RdPatchItem]
 * in the model.
 */
interface FrontendRdPatchItemHandler<TVersion : RdPatchItemVersion, TItem : RdPatchItem> {
  /**
   * check whether the version is already outdated
   * @return true if [update] can be applied otherwise false
   */
  fun validate(version: TVersion, context: FrontendRdPatchHandlerContext) = true

  /**
   * handle a version that has not been performed yet
   */
  fun update(version: TVersion, context: FrontendRdPatchHandlerContext) {}

  /**
   * perform or do something with item
   */
  fun apply(item: TItem, context: FrontendRdPatchHandlerContext)

  companion object {
    // Type parameters are widened to the base model types here, so callers must match a handler to
    // the item; a handler given the wrong item type fails with a ClassCastException.
    val EP: ExtensionPointName<FrontendRdPatchItemHandler<RdPatchItemVersion, RdPatchItem>> = ExtensionPointName("com.intellij.rd.frontendRdPatchItemHandler")
  }
}
