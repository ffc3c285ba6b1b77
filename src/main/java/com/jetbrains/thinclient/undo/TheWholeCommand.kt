/*
 * Pairs a start command with an optional finish command.
 */
package com.jetbrains.thinclient.undo

internal class TheWholeCommand(var start: StartCommand, var finish: FinishCommand?)
