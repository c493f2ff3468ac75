/*
 * Three ways to handle calls from unknown numbers; UnknownNumbersModeDisplay titles each one.
 */
package com.elritro.nezvoni.core

enum class UnknownNumbersMode { BLOCK, SILENCE, ALLOW }
