package com.jetbrains.thinclient.lux.actions
