/*
 * Runs NotificationService.Listen as a JobScheduler job on a new thread, returning true so the job
 * stays running until jobFinished is called, with no reschedule, after the connection ends.
 */
package arp.com.showadv;

import android.app.job.JobParameters;
import android.app.job.JobService;

//the job form of NotificationService
public class NotificationServiceJS extends JobService {

	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			public void run() {
				NotificationService.Listen(getApplicationContext());
				jobFinished(params, false);
			}
		}).start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
