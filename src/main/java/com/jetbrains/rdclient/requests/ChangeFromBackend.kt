/*
 * A backend change whose actions run in a context, where elementsInContext defaults to one.
 */
package com.jetbrains.rdclient.requests

sealed interface ChangeFromBackend<TContext, out TReq : SpeculativeRequest<TContext>> {
  fun withChangeContext(elementsInContext: Int = 1, action: (TContext) -> Unit)
  fun executed()
}
