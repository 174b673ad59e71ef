/*
 * Job run by FirebaseJobDispatcher that only logs; returning false from both callbacks means the
 * work is done at once and needs no retry.
 */
package com.privozo.fallenAngelWar;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

	private static final String TAG = "MyJobService";

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		Log.d(TAG, "Performing long running task in scheduled job");
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		return false;
	}

}
