package com.evvelin.xcertplay

/**
 * A variant of the host activity; all of its logic is inherited from CarPlayHostActivity.
 */
class SameTaskCarPlayHostActivity : CarPlayHostActivity()
