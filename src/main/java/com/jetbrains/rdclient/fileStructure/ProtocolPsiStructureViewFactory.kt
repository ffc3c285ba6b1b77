/*
 * Supplies the structure-view builder by finding the registered StructureViewBuilder extension
 * whose implementation class is ProtocolStructureViewBuilder. It instantiates that class with its
 * plugin descriptor and returns null if no such extension exists; the file argument is not used.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.KeyedFactoryEPBean
import com.intellij.psi.PsiFile

internal class ProtocolPsiStructureViewFactory : PsiStructureViewFactory {
    override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder? {
        return StructureViewBuilder.EP_NAME.extensions
            .firstOrNull { it.implementationClass == ProtocolStructureViewBuilder::class.java.name }
            ?.let {
                ApplicationManager.getApplication().instantiateClass(it.implementationClass, it.pluginDescriptor) as StructureViewBuilder
            }
    }
}
