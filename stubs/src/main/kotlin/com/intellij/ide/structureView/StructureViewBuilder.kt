// Stand-in for the host platform's structure view builders: what a file editor offers to the
// structure view (none of this host's editors offers one).
package com.intellij.ide.structureView

interface StructureViewBuilder
