/*
 * Turns a job tag into a job: EveryDayCheckJob.TAG gives a new EveryDayCheckJob, other tags null.
 */
package com.eldadex.oppa.money.service

import com.evernote.android.job.Job

class JobCreator : com.evernote.android.job.JobCreator {

    override fun create(tag: String): Job? {
        when (tag) {
            EveryDayCheckJob.TAG -> return EveryDayCheckJob()
            else -> return null
        }
    }
}
