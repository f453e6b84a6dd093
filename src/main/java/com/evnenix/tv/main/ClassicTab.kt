/*
 * Top-bar tabs; the bar pairs its labels with these by ordinal.
 */
package com.evnenix.tv.main

enum class ClassicTab { HOME, TV, VOD, FAVOURITE, DOWNLOADS, SEARCH, SETTINGS }
