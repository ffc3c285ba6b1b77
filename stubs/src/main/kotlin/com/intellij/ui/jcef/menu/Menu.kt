// Stand-in for the host platform's browser context menu: a menu of its own is offered only when the
// descriptor registers its action group.
package com.intellij.ui.jcef.menu

import com.intellij.openapi.actionSystem.ActionManager

fun isJcefContextMenuActionGroupRegistered(): Boolean = ActionManager.getInstance().getAction("Jcef.ContextMenuGroup") != null
