// Replaces Firebase JobDispatcher's JobService, which is not served: a started service runs the job
// of the intent's tag.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStartJob(new JobParameters(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG)));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
