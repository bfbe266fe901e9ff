package com.torteren.guardian

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Hourly WorkManager job that pulls the sync config and applies it
 * (contacts → call allowlist, domains → DomainStore).
 *
 * Scheduling:
 *  - [enqueuePeriodic]: ensures the periodic job exists
 *    (ExistingPeriodicWorkPolicy.KEEP, so it never resets the schedule).
 *  - [enqueueExpedited]: runs one sync immediately, falling back to a normal
 *    request when the expedited quota is used up.
 *
 * Retries only on retryable failures; any other failure ends the run without
 * retry until the next periodic cycle or manual sync.
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return when (val result = SyncClient.sync(applicationContext)) {
            is SyncClient.Result.Success -> Result.success()
            is SyncClient.Result.Failure ->
                if (result.retryable) Result.retry() else Result.success()
        }
    }

    companion object {
        private const val PERIODIC_NAME = "guardian-sync"
        private const val ONE_TIME_NAME = "guardian-sync-now"

        private fun networkConstraint(): Constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        /** Idempotent hourly enqueue; an existing schedule is kept as is. */
        fun enqueuePeriodic(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(networkConstraint())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30_000L, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** One immediate sync, replacing any pending one. */
        fun enqueueExpedited(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(networkConstraint())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_NAME,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
