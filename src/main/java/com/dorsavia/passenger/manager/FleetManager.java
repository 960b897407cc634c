package com.dorsavia.passenger.manager;

import android.content.Context;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.model.Fleet;

import de.greenrobot.event.EventBus;

/**
 * Holds the app's fleet data and posts FLEET_DATA_UPDATED on the default EventBus when it changes.
 */
public class FleetManager {

    private static FleetManager instance;

    private volatile Fleet fleet;

    public static synchronized FleetManager getInstance(Context context) {
        if (instance == null) {
            instance = new FleetManager();
        }
        return instance;
    }

    public Fleet getFleet() {
        return fleet;
    }

    public void setFleet(Fleet fleet) {
        this.fleet = fleet;
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_DATA_UPDATED));
    }
}
