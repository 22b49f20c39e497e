package com.drabelia.android.service;

import android.content.Context;
import android.content.Intent;

/**
 * Provides static methods to easily control various services within the vWork App.
 */
public class ServiceManager {
    /**
     * Start the position tracking service by enqueueing work for it.
     */
    public static void startPositionTrackingService(Context context) {
        // Starting goes through enqueueWork, while stopping below uses stopService with an
        // explicit intent for the same class.
        PositionTrackerService.enqueueWork(context, new Intent(context.getApplicationContext(), PositionTrackerService.class));
    }

    /**
     * Stops the position tracking service.
     */
    public static void stopPositionTrackingService(Context context) {
        context.stopService(new Intent(context.getApplicationContext(), PositionTrackerService.class));
    }
}
