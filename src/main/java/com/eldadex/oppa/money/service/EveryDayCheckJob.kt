/*
 * Defines a job that does no work and reports success; scheduleJob registers it under TAG to
 * repeat every 15 minutes, only while a network connection is available.
 */
package com.eldadex.oppa.money.service

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest

import java.util.concurrent.TimeUnit

class EveryDayCheckJob : Job() {

    override fun onRunJob(params: Params): Result {

        return Result.SUCCESS
    }

    companion object {

        val TAG = "job_demo_tag"

        fun scheduleJob() {
            JobRequest.Builder(TAG)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .build()
                    .schedule()

        }
    }


}
