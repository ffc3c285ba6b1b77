package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

data class GutterMarkWeight(val frontendWeight: Int, val backendWeight: List<Long>) {
  companion object {
    fun compareByBackend(x: GutterMarkWeight, y: GutterMarkWeight): Int {
      // Entries are compared from the last one backward. For example, [1, 5] vs [2, 5]: 5 equals
      // 5, then 1 < 2 gives -1.
      val i1 = x.backendWeight.asReversed().listIterator()
      val i2 = y.backendWeight.asReversed().listIterator()

      while (i1.hasNext() && i2.hasNext()) {
        val w1 = i1.next()
        val w2 = i2.next()
        when {
          w1 - w2 < 0 -> return -1 // w2 > w1
          w1 - w2 > 0 -> return 1 // w1 > w2
          // otherwise, w2 == w1 and we compare next icons
        }
      }

      // the weight with more remaining entries sorts first
      if (i1.hasNext()) return -1
      if (i2.hasNext()) return 1
      return 0
    }
  }
}
