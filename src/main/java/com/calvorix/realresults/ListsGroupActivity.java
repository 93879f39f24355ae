/*
 * Starts the lists tab's activity stack and pushes either Lists or AgentDashboard as its first
 * screen, chosen from two stored preferences.
 */
package com.calvorix.realresults;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ListsGroupActivity extends StackActivityGroup {
	
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static ListsGroupActivity currentInstance;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		currentInstance = ListsGroupActivity.this;

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		
		String clientLinkt = settings.getString("is_clientlinkt_app", "");
		
		Intent listsIntent = null;
		
		// As in tabActivity, Lists for a clientlinkt app or the list dashboard; otherwise AgentDashboard.
		if (clientLinkt.equalsIgnoreCase("1") || settings.getString("screen", "").equalsIgnoreCase("list_dashboard")) {
		
			listsIntent = new Intent(ListsGroupActivity.this, Lists.class);
		
		} else {
			
			listsIntent = new Intent(ListsGroupActivity.this, AgentDashboard.class);

		}
		
		// Pushes the chosen screen under the id "ListsGroupActivity".
		pushActivity("ListsGroupActivity", listsIntent);
	}
	
}
