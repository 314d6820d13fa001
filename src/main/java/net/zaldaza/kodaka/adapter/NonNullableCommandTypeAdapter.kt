package net.zaldaza.kodaka.adapter

/** An adapter whose null result counts as a failed conversion. */
interface NonNullableCommandTypeAdapter : CommandTypeAdapter
