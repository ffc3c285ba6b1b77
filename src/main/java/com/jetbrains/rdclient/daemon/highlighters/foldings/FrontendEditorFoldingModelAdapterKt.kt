package com.jetbrains.rdclient.daemon.highlighters.foldings
