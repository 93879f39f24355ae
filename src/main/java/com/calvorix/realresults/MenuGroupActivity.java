/*
 * Hosts stacked child activities; on creation it records itself in the static instance and pushes
 * a UserLogin intent under "MenuGroupActivity".
 */
package com.calvorix.realresults;

import android.content.Intent;
import android.os.Bundle;

public class MenuGroupActivity extends StackActivityGroup {
	
	public static MenuGroupActivity instance = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		String menu = "MenuGroupActivity";
		
		Intent mainIntent = new Intent(this, UserLogin.class);
		pushActivity(menu, mainIntent);
	}
	
	
	
	
}
