/*
 * Handles the broadcast for ACTIVITY_MESSAGE_ACTION. When the "status" extra is "1", it deletes
 * either stored user activities or user share activities, chosen by the "isUserActivity" extra. It
 * then re-initializes the results database with the receiving context.
 */
package com.calvorix.realresults;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlator.config.Endpoints;

public class ActivityMessageReceiver extends BroadcastReceiver {

    /**
     * Built from Endpoints.appId, so a sender must build its intent action from the same id.
     */
    public static final String ACTIVITY_MESSAGE_ACTION = Endpoints.appId + ".SEND_ACTIVITY_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("LongInternetService LongInternetServiceReceiver", intent.getExtras().toString());

        String message = intent.getStringExtra("status");
        String flag = intent.getStringExtra("isUserActivity");

        ResultsDatabase localStore;
        Boolean deletion;
        // Both extras are compared as strings, ignoring case. Status "1" with flag "1" deletes
        // user activities, and status "1" with flag "0" deletes share activities.
        if(message.equalsIgnoreCase("1") && flag.equalsIgnoreCase("1")){
            localStore = ResultsDatabase.getInstance();
            deletion = localStore.deleteUserActivities();
            Logger.logInfo("LongInternetService db message: ","delete user activity success="+deletion);
        }
        else if(message.equalsIgnoreCase("1") && flag.equalsIgnoreCase("0")){
            localStore = ResultsDatabase.getInstance();
            deletion = localStore.deleteUserShareActivities();
            Logger.logInfo("LongInternetService db message: ","delete user share activity success="+deletion);
        }
        else {
            return;
        }

        // Reached only after one of the two deletions, because every other case returns first.
        localStore.init(context);
    }
}
