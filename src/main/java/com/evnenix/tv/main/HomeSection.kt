/*
 * Lists the Home sections, with NONE meaning no section.
 */
package com.evnenix.tv.main

enum class HomeSection { NONE, TV, MOVIE }
