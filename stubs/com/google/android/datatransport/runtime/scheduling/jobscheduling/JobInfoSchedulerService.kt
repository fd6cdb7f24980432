// Stand-in for datatransport's JobInfoSchedulerService: a real Android JobService whose started jobs
// stay running until jobFinished (Android's own) is called.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    /**
     * Never calls jobFinished, unlike datatransport's service, which finishes the job after
     * uploading.
     */
    override fun onStartJob(params: JobParameters?) = true

    override fun onStopJob(params: JobParameters?) = false
}
