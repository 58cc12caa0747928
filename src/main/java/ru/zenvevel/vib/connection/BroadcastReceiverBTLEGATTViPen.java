/*
 * Handles the same three GATT broadcasts as the ViB receiver, without logging, and is also bound
 * to an ActivityBTLEServicesViB screen. A disconnect finishes it, discovery refreshes services and
 * characteristics, and new data redraws the view chosen by SWITCHED.
 */
package ru.zenvevel.vib.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenvevel.vib.ViB.ActivityBTLEServicesViB;
import ru.zenvevel.vib.servicesActivity.Service_BTLE_GATT;

public class BroadcastReceiverBTLEGATTViPen extends BroadcastReceiver {

    private final ActivityBTLEServicesViB activity;



    public BroadcastReceiverBTLEGATTViPen(ActivityBTLEServicesViB activity){

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Service_BTLE_GATT.ACTION_GATT_DISCONNECTED.equals(action)) {

            activity.finish();
        } else if (Service_BTLE_GATT.ACTION_GATT_SERVICES_DISCOVERED.equals(action)){

            activity.updateServices();
            activity.updateCharacteristic();

        }else if(Service_BTLE_GATT.ACTION_DATA_AVAILABLE.equals(action)){

            // SWITCHED is static on ActivityBTLEServicesViB. A value of 0 draws the graph, and any
            // other value updates the characteristic display.
            if (ActivityBTLEServicesViB.SWITCHED == 0)
                activity.updateCharacteristicGraph();
            else
                activity.updateCharacteristic();
        }
    }
}
