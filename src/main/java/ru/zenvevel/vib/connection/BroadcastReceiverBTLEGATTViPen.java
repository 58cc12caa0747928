package ru.zenvevel.vib.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenvevel.vib.servicesActivity.Activity_BTLE_Services_ViPen;

/**
 * Routes GATT broadcasts to the ViPen services activity. A disconnect closes the screen.
 */
public class BroadcastReceiverBTLEGATTViPen extends BroadcastReceiver {

    private final Activity_BTLE_Services_ViPen activity;



    public BroadcastReceiverBTLEGATTViPen(Activity_BTLE_Services_ViPen activity){

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Service_BTLE_GATT.ACTION_GATT_DISCONNECTED.equals(action)) {

            activity.finish();
        } else if (Service_BTLE_GATT.ACTION_GATT_SERVICES_DISCOVERED.equals(action)){

            // Services first, then characteristics that depend on them.
            activity.updateServices();
            activity.updateCharacteristic();

        }else if(Service_BTLE_GATT.ACTION_DATA_AVAILABLE.equals(action)){

            // A SWITCHED value of 0 refreshes the graph, and any other value refreshes the
            // characteristic view.
            if (Activity_BTLE_Services_ViPen.SWITCHED == 0)
                activity.updateCharacteristicGraph();
            else
                activity.updateCharacteristic();
        }
    }
}
