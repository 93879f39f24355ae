/*
 * Activity group that, when created, stores itself in the static current field and pushes
 * SearchActivity as its first child under the id "SearchGroupActivity".
 */
package com.calvorix.realresults;

import android.content.Intent;
import android.os.Bundle;

public class SearchGroupActivity extends StackActivityGroup {
	public static SearchGroupActivity current;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        current = this;
        
        // Start the root activity within the group
        Intent intent = new Intent(this, SearchActivity.class);
        
        pushActivity("SearchGroupActivity", intent);
    }
}
