package com.evnenix.tv

// Whether provider-supplied names are translated.
const val TRANSLATE_PROVIDER_NAMES = false
