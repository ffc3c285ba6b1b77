// Stand-in for the host platform's browser context menu: offered only when its action group is registered.
package com.intellij.ui.jcef.menu

import com.intellij.openapi.actionSystem.ActionManager

fun isJcefContextMenuActionGroupRegistered(): Boolean = ActionManager.getInstance().getAction("Jcef.ContextMenuGroup") != null
