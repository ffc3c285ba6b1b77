/*
 * Project-level service that provides FrontendUsageViewImpl instances with a parent coroutine
 * scope, a named child of the scope injected into the service.
 */
package com.jetbrains.rdclient.usages

import com.intellij.openapi.components.Service
import com.intellij.platform.util.coroutines.childScope
import kotlin.jvm.JvmField
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class FrontendUsageViewImplPopupFactoryCoroutineScopeHolder(coroutineScope: CoroutineScope) {
  @JvmField
  val coroutineScope: CoroutineScope = coroutineScope.childScope("FrontendUsageViewImpl")
}
