package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdPatchCmdDescriptor

/** A command step (start or finish) as it is sent in a patch. */
open class SendableCommandItem<T : RdPatchCmdDescriptor>(val item: T)
