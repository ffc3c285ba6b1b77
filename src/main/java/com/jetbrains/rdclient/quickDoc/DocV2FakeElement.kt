/*
 * Wraps a documentation session as a fake PSI element whose parent is the given file, so the
 * platform can navigate it; navigation forwards to the session and then disposes the session.
 */
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.Disposable
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.FakePsiElement

class DocV2FakeElement(private val parentFile: PsiFile, private val sessionWrapper: FrontendDocumentationSessionWrapper) :
    FakePsiElement(), Disposable {
    override fun getParent(): PsiFile {
        return parentFile
    }

    override fun canNavigate(): Boolean {
        return true
    }

    override fun navigate(requestFocus: Boolean) {
        sessionWrapper.navigate()
        // Disposal follows navigation, so one navigate ends the session and releases the wrapper's
        // underlying session data.
        dispose()
    }

    override fun dispose() {
        sessionWrapper.dispose()
    }
}
