// Stand-in for the host platform's table: the JDK's own.
package com.intellij.ui.table

import javax.swing.JTable

open class JBTable : JTable()
