/*
 * Runs a periodic background refresh every six hours on any network. RemotePolicy and
 * SmartSplitSub refresh first, then NanaProSubscription, whose callback may run before or after
 * onStartJob returns. The shared counter makes sure the job is reported finished once, either by
 * the return value or by jobFinished.
 */
package com.pelritix.vpn

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import java.util.concurrent.atomic.AtomicInteger

class NanaProRefreshJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        RemotePolicy.refreshIfDue(applicationContext)
        SmartSplitSub.refreshIfDue(applicationContext)
        // 1: the callback ran before returning; 2: returned first, so the callback finishes the job.
        val done = AtomicInteger(0)
        NanaProSubscription.refreshIfDue(applicationContext) {
            if (!done.compareAndSet(0, 1)) jobFinished(params, false)
        }
        // If this succeeds, returning true tells the scheduler that work continues, and the
        // callback's failed compareAndSet then calls jobFinished.
        return done.compareAndSet(0, 2)
    }

    /**
     * Returning false means a stopped run is not rescheduled; the next period still runs.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        private const val JOB_ID = 0x4E50
        private const val PERIOD_MS = 6 * 60 * 60_000L

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            val pending = scheduler.getPendingJob(JOB_ID)
            // Leaves a matching pending job alone, so its period timer is not reset on every call.
            if (pending != null && pending.isPeriodic && pending.intervalMillis == PERIOD_MS) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, NanaProRefreshJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .build()
            try {
                scheduler.schedule(job)
            } catch (error: Exception) {
                ConnectionLog.record("NanaProRefreshJob could not be scheduled: ${error.message}")
            }
        }
    }
}
