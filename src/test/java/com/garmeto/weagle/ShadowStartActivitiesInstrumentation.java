package com.garmeto.weagle;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * SDK 35 starts a TaskStackBuilder's activities through execStartActivitiesAsUser, which
 * Robolectric does not record: hand them to execStartActivities, which does.
 */
@Implements(Instrumentation.class)
public class ShadowStartActivitiesInstrumentation extends ShadowInstrumentation {
	@Implementation
	protected int execStartActivitiesAsUser(Context who, IBinder contextThread, IBinder token, Activity target,
			Intent[] intents, Bundle options, int userId) {
		// userId is not passed on: the activities are recorded as execStartActivities records
		// them. 0 is returned whatever that call does.
		execStartActivities(who, contextThread, token, target, intents, options);
		return 0;
	}
}
