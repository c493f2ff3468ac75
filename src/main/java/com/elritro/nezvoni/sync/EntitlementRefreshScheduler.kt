/*
 * Schedules the entitlement refresh jobs that EntitlementRefreshJobService runs: a periodic job
 * and a one-off immediate job, each under a fixed id. ensurePeriodic keeps the periodic job only
 * while the policy allows it. onIncomingCall calls ensurePeriodic first and may then add the
 * immediate job, and cancel removes both. Each function wraps its work in runCatching, so
 * scheduler errors are logged or, in cancel, ignored instead of reaching the caller.
 */
package com.elritro.nezvoni.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.elritro.nezvoni.core.EntitlementBackgroundRefreshPolicy
import com.elritro.nezvoni.data.EntitlementSnapshot

object EntitlementRefreshScheduler {

    private const val PERIODIC_JOB_ID = 41001
    private const val IMMEDIATE_JOB_ID = 41002
    private const val TAG = "NeZvoniEntitlementSync"

    /**
     * The return statements inside runCatching leave the whole function because runCatching is
     * inline; a missing JobScheduler means nothing is scheduled.
     */
    fun ensurePeriodic(context: Context, entitlement: EntitlementSnapshot) {
        runCatching {
            val scheduler = context.jobScheduler() ?: return
            val hasSessionToken = !entitlement.sessionToken.isNullOrBlank()
            if (
                !EntitlementBackgroundRefreshPolicy.shouldKeepPeriodicRefresh(
                    hasSessionToken = hasSessionToken,
                    sessionExpired = entitlement.sessionExpired,
                )
            ) {
                // When the policy says stop, both jobs are cancelled, so a pending immediate
                // refresh is dropped as well.
                scheduler.cancel(PERIODIC_JOB_ID)
                scheduler.cancel(IMMEDIATE_JOB_ID)
                return
            }

            // Scheduling again under the same id would replace the pending job, so an existing
            // periodic job is left as it is.
            if (scheduler.getPendingJob(PERIODIC_JOB_ID) != null) return

            // Every 6 hours with a 1 hour flex window.
            val job = context
                .jobBuilder(PERIODIC_JOB_ID)
                .setPeriodic(
                    21_600_000L,
                    3_600_000L,
                )
                .build()
            scheduler.schedule(job)
        }.onFailure { error ->
            Log.w(TAG, "Periodic entitlement refresh was not scheduled", error)
        }
    }

    /**
     * The periodic job is ensured first, so it is restored even when no immediate refresh is
     * needed; the policy compares nowMillis against the snapshot's checkedAtMillis.
     */
    fun onIncomingCall(
        context: Context,
        entitlement: EntitlementSnapshot,
        nowMillis: Long,
    ) {
        ensurePeriodic(context, entitlement)
        runCatching {
            if (
                !EntitlementBackgroundRefreshPolicy.shouldRequestImmediateRefresh(
                    hasSessionToken = !entitlement.sessionToken.isNullOrBlank(),
                    checkedAtMillis = entitlement.checkedAtMillis,
                    nowMillis = nowMillis,
                    sessionExpired = entitlement.sessionExpired,
                )
            ) {
                return
            }

            val scheduler = context.jobScheduler() ?: return
            // At most one immediate refresh waits at a time; repeated calls while it is pending
            // add nothing.
            if (scheduler.getPendingJob(IMMEDIATE_JOB_ID) != null) return

            // The immediate job has no period or delay, only the network constraint from
            // jobBuilder, so it can run as soon as any network is available.
            scheduler.schedule(context.jobBuilder(IMMEDIATE_JOB_ID).build())
        }.onFailure { error ->
            Log.w(TAG, "Immediate entitlement refresh was not scheduled", error)
        }
    }

    /**
     * Called from the job service when the policy no longer allows refreshing or the session
     * expired; failures here are dropped without logging.
     */
    fun cancel(context: Context) {
        runCatching {
            val scheduler = context.jobScheduler() ?: return
            scheduler.cancel(PERIODIC_JOB_ID)
            scheduler.cancel(IMMEDIATE_JOB_ID)
        }
    }

    private fun Context.jobScheduler(): JobScheduler? =
        applicationContext.getSystemService(JobScheduler::class.java)

    /**
     * Both job ids target the same service, which rechecks the policy on start rather than telling
     * the two jobs apart.
     */
    private fun Context.jobBuilder(jobId: Int): JobInfo.Builder =
        JobInfo.Builder(
            jobId,
            ComponentName(applicationContext, EntitlementRefreshJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
}
