// Stand-in for the host platform's marker of project view nodes whose expansion is measured.
package com.intellij.ide.projectView.impl.nodes

interface NodeWithMeasurableExpand
