// Replaces Firebase JobDispatcher's driver, which ran jobs through Google Play services: a job is
// due at once, so its service is started with ACTION_EXECUTE and the job's tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {

	static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
	static final String EXTRA_TAG = "tag";

	private final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context;
	}

	void schedule(Job job) {
		context.startService(new Intent(ACTION_EXECUTE).setClass(context, job.service)
				.putExtra(EXTRA_TAG, job.tag));
	}
}
