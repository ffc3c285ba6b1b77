// Stand-in for the host platform's externalizers: they write values to a data stream and read them
// back; a key descriptor also writes keys.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput

interface DataExternalizer<T> {
  fun save(out: DataOutput, value: T)
  fun read(input: DataInput): T
}

/**
 * The platform's KeyDescriptor also defines key equality and hashing; this stub's adds nothing to
 * DataExternalizer.
 */
interface KeyDescriptor<T> : DataExternalizer<T>
