// Replaces Firebase JobDispatcher's JobParameters, which is not served: the running job's tag.
package com.firebase.jobdispatcher;

public class JobParameters {

	final String tag;

	JobParameters(String tag) {
		this.tag = tag;
	}
}
