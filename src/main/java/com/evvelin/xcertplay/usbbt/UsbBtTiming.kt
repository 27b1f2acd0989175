/*
 * Runs a named step under a retry policy and records how long it took, how many attempts it used
 * and its last error. runTimed is the hub: it asks RetryPolicy.backoffFor for the wait before each
 * retry, calls the caller's block with the per-attempt timeout, and returns the Result paired with
 * a StepTiming. Callers then collect the StepTimings into a TimingReport to get an overall pass
 * flag and a text summary.
 */
package com.evvelin.xcertplay.usbbt

/**
 * Pure-Kotlin timing framework for the HCI bring-up path: measures how long each
 * command takes under a per-step timeout / retry policy.
 *
 *   - [RetryPolicy]   per-step timeout, max attempts, exponential backoff.
 *   - [StepTiming]    one executed step's outcome + duration.
 *   - [runTimed]      runs a step under a policy, injectable clock/sleeper so it's
 *                     unit-testable without a device.
 *   - [TimingReport]  aggregated report of a bring-up sequence.
 */
object UsbBtTiming {

    /**
     * Worst-case backoff for a reset step is 500 ms before the second attempt plus 1000 ms before
     * the third, so 1500 ms of sleeping on top of up to three 2000 ms attempts.
     */
    val RESET_POLICY = RetryPolicy(2000, maxAttempts = 3, backoffBaseMs = 500)
    val READ_POLICY = RetryPolicy(2000, maxAttempts = 2, backoffBaseMs = 300)
    val WRITE_POLICY = RetryPolicy(2000, maxAttempts = 1)

    /**
     * Per-step retry policy. Each attempt gets [timeoutMs]; between attempts we
     * sleep [backoffBaseMs] * [backoffMultiplier]^(attempt-1) (exponential backoff).
     * [maxAttempts] >= 1.
     */
    data class RetryPolicy(
        val timeoutMs: Int,
        val maxAttempts: Int = 1,
        val backoffBaseMs: Long = 500,
        val backoffMultiplier: Double = 2.0,
    ) {
        // Invalid policies fail at construction with IllegalArgumentException, so runTimed can
        // rely on at least one attempt and a positive timeout.
        init {
            require(timeoutMs > 0) { "timeoutMs must be positive" }
            require(maxAttempts >= 1) { "maxAttempts must be >= 1" }
            require(backoffBaseMs >= 0) { "backoffBaseMs must be >= 0" }
        }

        /** Backoff (ms) to sleep BEFORE attempt number [attemptIndex] (0-based). 0 for the first attempt. */
        fun backoffFor(attemptIndex: Int): Long {
            // Attempt 0 never waits; attempt 1 waits the base, and each later attempt multiplies
            // once more, so base 300 and multiplier 2.0 give 0, 300, 600 ms.
            if (attemptIndex <= 0) return 0L
            var b = backoffBaseMs.toDouble()
            repeat(attemptIndex - 1) { b *= backoffMultiplier }
            return b.toLong().coerceAtLeast(0)
        }
    }

    /** Outcome of one timed step. */
    data class StepTiming(
        val name: String,
        val durationMs: Long,
        val attempts: Int,
        val success: Boolean,
        val lastError: String?,
    )

    /**
     * Run [block] under [policy], timed. [block] receives the per-attempt timeoutMs
     * and returns Result<T>. Retries with backoff on failure. The [clock] and
     * [sleeper] are injectable so tests are deterministic.
     */
    fun <T> runTimed(
        name: String,
        policy: RetryPolicy,
        sleeper: (Long) -> Unit = { Thread.sleep(it) },
        clock: () -> Long = { System.currentTimeMillis() },
        block: (timeoutMs: Int) -> Result<T>,
    ): Pair<Result<T>, StepTiming> {
        // The duration is measured from before the first attempt, so durationMs includes backoff
        // sleeps as well as every attempt.
        val start = clock()
        var lastError = "not attempted"
        var attemptsMade = 0
        for (attempt in 0 until policy.maxAttempts) {
            attemptsMade = attempt + 1
            if (attempt > 0) {
                val backoff = policy.backoffFor(attempt)
                if (backoff > 0) sleeper(backoff)
            }
            // An exception thrown by block is turned into a failed Result, so throwing and
            // returning a failure are both retried the same way.
            val result = runCatching { block(policy.timeoutMs) }.getOrElse { Result.failure<T>(it) }
            if (result.isSuccess) {
                return result to StepTiming(name, clock() - start, attemptsMade, true, null)
            }
            // Only the most recent failure message is kept; earlier attempts' errors are
            // overwritten.
            lastError = result.exceptionOrNull()?.message ?: "unknown failure"
        }
        // Because maxAttempts is at least 1, the loop always runs and lastError here always comes
        // from a real attempt; the original exception type is replaced by RuntimeException.
        return Result.failure<T>(RuntimeException(lastError)) to
            StepTiming(name, clock() - start, attemptsMade, false, lastError)
    }

    /** Aggregated report for a bring-up sequence. */
    data class TimingReport(
        val steps: List<StepTiming>,
        val totalMs: Long,
    ) {
        /**
         * This is true for an empty step list.
         */
        val allOk: Boolean get() = steps.all { it.success }

        fun toText(): String = buildString {
            appendLine("HCI timing report (total ${totalMs}ms):")
            for (s in steps) {
                appendLine("  ${s.name}: ${if (s.success) "OK" else "FAIL"} ${s.durationMs}ms attempts=${s.attempts}${if (s.lastError != null) " err=${s.lastError}" else ""}")
            }
        }
    }
}
