package io.briterex.gc

import java.time.Instant

/** A single invocation of the expirer: which repo it acted on, under which policy, and
 *  whether it committed removals and re-linked pointers (`doStage`) or computed
 *  expirations only. Carried through the run and its report.
 *
 *  @param runID unique identifier for this run, used to locate its report
 *  @param startTime when the run started; the expiration clock
 *  @param repo the lakeFS repository being expired
 *  @param policy the retention policy applied during this run
 *  @param doStage commit removals and re-link pointers when true, compute expirations only when false
 */
case class ExpirerRun(
    runID: String,
    startTime: Instant,
    repo: String,
    policy: RetentionPolicy,
    doStage: Boolean
)
