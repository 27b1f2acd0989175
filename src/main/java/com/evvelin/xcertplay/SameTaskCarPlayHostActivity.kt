package com.evvelin.xcertplay

/**
 * Varianta hostitelské aktivity; veškerá logika je zděděná z CarPlayHostActivity.
 */
class SameTaskCarPlayHostActivity : CarPlayHostActivity()
