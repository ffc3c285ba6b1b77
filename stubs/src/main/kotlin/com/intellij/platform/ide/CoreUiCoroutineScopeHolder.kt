// Stand-in for the host platform's application scope for UI-related coroutines.
package com.intellij.platform.ide

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service
class CoreUiCoroutineScopeHolder(val coroutineScope: CoroutineScope)
