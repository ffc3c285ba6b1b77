// Stand-in for the host platform's customised groups: a group as the user rearranged it, over the
// group it customises.
package com.intellij.ide.ui.customization

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionGroupWrapper

class CustomisedActionGroup(delegate: ActionGroup) : ActionGroupWrapper(delegate)
