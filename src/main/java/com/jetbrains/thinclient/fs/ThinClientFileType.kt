/*
 * Text language file type with no extension or description, shared through INSTANCE, whose binary
 * flag can be changed at runtime through setBinary.
 */
package com.jetbrains.thinclient.fs

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

/**
 * This file type doesn't correspond to any particular file.
 */
class ThinClientFileType : LanguageFileType(ThinClientLanguage) {
    companion object {
        @JvmStatic
        val INSTANCE: ThinClientFileType = ThinClientFileType()
    }

    override fun getDefaultExtension(): String {
        return ""
    }

    override fun getIcon(): Icon {
        return AllIcons.FileTypes.Custom
    }

    override fun getName(): String {
        return "ThinClientFileType"
    }

    override fun getDescription(): String {
        return ""
    }

    // treated as text unless set otherwise
    private var isBinary = false

    /**
     * Reports whatever setBinary last stored, false until then.
     */
    override fun computeBinary(): Boolean {
        return isBinary
    }

    /**
     * Changes this object's flag, so through INSTANCE it applies to every user of the shared type.
     */
    fun setBinary(binary: Boolean) {
        isBinary = binary
    }
}
