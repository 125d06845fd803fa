package com.lantero.held

/** What the app keeps on the device after claiming. */
internal data class LocalState(
  /** The code this device was claimed into, or null if not claimed. */
  val claim: String?,
  /** Stored bytes currently in use. */
  val usedBytes: Long,
  /** The current storage budget in bytes. */
  val budgetBytes: Long,
  val paused: Boolean,
)
