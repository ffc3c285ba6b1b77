package com.jetbrains.rdclient.copyPaste

/** The editor actions that put a selection into the clipboard: copy, and cut. */
val COPY_ACTIONS_IDS: Set<String> = setOf("EditorCopy", "EditorCut")

/** The editor action that inserts the clipboard's content. */
val PASTE_ACTIONS_IDS: Set<String> = setOf("EditorPaste")
