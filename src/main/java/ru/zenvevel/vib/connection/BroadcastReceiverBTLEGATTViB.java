/*
 * Turns GATT service broadcasts into updates on an ActivityBTLEServicesViB screen. A disconnect
 * closes the screen. Service discovery refreshes both its services and its characteristics. Each
 * data broadcast redraws either the graph or the characteristic view, depending on the static
 * SWITCHED flag.
 */
package ru.zenvevel.vib.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.zenvevel.vib.ViB.ActivityBTLEServicesViB;
import ru.zenvevel.vib.servicesActivity.Service_BTLE_GATT;

public class BroadcastReceiverBTLEGATTViB extends BroadcastReceiver {

    private static final String TAG = BroadcastReceiverBTLEGATTViB.class.getSimpleName();
    private final ActivityBTLEServicesViB activity;



    public BroadcastReceiverBTLEGATTViB(ActivityBTLEServicesViB activity){

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Service_BTLE_GATT.ACTION_GATT_DISCONNECTED.equals(action)) {

            // Once the link is lost the screen has nothing to show, so it is closed instead of
            // left open with stale values.
            activity.finish();
        } else if (Service_BTLE_GATT.ACTION_GATT_SERVICES_DISCOVERED.equals(action)){

            // Services are refreshed before characteristics, because the characteristic list is
            // drawn from the discovered services.
            activity.updateServices();
            activity.updateCharacteristic();

        }else if(Service_BTLE_GATT.ACTION_DATA_AVAILABLE.equals(action)){


            Log.d(TAG,"ACTION_DATA_AVAILABLE");

            // The flag is static on ActivityBTLEServicesViB, so this ViB screen shares that
            // switch state. A value of 0 selects the graph view.
            if (ActivityBTLEServicesViB.SWITCHED == 0)
                activity.updateCharacteristicGraph();
            else
                activity.updateCharacteristic();




        }


    }
}
