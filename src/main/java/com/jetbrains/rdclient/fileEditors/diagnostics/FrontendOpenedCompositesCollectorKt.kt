package com.jetbrains.rdclient.fileEditors.diagnostics
