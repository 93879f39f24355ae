package com.calvorix.realresults;

import android.content.Intent;
import android.os.Bundle;

/**
 * Activity group whose stack starts with DiscountList. The static instance lets other code push
 * activities onto it.
 */
public class DiscountGroupActivity extends StackActivityGroup {
	// set when the activity group starts up
	public static DiscountGroupActivity instance;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		/* Set the instance on startup. */
		instance = this;

		/* DiscountList is the initial activity of the group. */
		pushActivity("DiscountGroupActivity", new Intent(this, DiscountList.class));
	}


}
