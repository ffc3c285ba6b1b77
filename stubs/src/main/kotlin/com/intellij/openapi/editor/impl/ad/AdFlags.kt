// Stand-in for the host platform's switch of the shared-document editor kernel: this host has none.
package com.intellij.openapi.editor.impl.ad

val isRhizomeAdRebornEnabled: Boolean get() = false
