/*
 * Binds scanned Bluetooth LE devices to rows of an ArrayAdapter-backed list. A row view passed in
 * is reused; otherwise the given layout is inflated. For each row it reads the device's
 * permission-gated name, address, last velocity text and RSSI. It picks a picture by name (ViPen,
 * ViP-2, ViPin or a ViB- model), fills the name, RSSI, address and advert fields, and hides the
 * colour view for recognised names. The list given to the constructor is the one ArrayAdapter
 * counts, so the row count and getView read the same data.
 */
package ru.zenvevel.vib.devicesActivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenvevel.vib.R;

/**
 * Простой адаптер для привязки найденных Bluetooth LE устройств к вью.
 */
public class ListAdapterBTLEDevices extends ArrayAdapter<BTLEDevice> {
    Activity activity;
    int layoutResourceID;
    ArrayList<BTLEDevice> devices;

    /**
     * The application context goes to ArrayAdapter, while the activity is kept for the inflater
     * and for the permission check inside getName.
     */
    public ListAdapterBTLEDevices(Activity activity, int layoutResourceID, ArrayList<BTLEDevice> devices) {
        super(activity.getApplicationContext(), layoutResourceID, devices);
        this.activity = activity;
        this.layoutResourceID = layoutResourceID;
        this.devices = devices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row keeps its previous picture, advert text and colour-view visibility unless
        // a branch below sets them again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(layoutResourceID, parent, false);
        }

        BTLEDevice device = devices.get(position);
        // getName returns "" when the Bluetooth permission is missing and may return null when no
        // name was stored, so both cases are handled below.
        String name = device.getName(activity.getApplicationContext());
        String address = device.getAddress();
        String velocity = device.getVelocity();
        int RSSI = device.getRSSI();

        ImageView imageview = rowView.findViewById(R.id.imageView2);

        if(name != null){
            if(name.equals("ViPen")){
                imageview.setImageResource(R.drawable.vipen_black_white_numbers_cutted);
                imageview.setColorFilter(Color.argb(1, 6, 3, 139));
                TextView itemTextView = rowView.findViewById(R.id.tv_advert);
                if(velocity != null && !velocity.isEmpty()) {
                    itemTextView.setText("Velocity: " + device.getVelocity());
                }else{
                    itemTextView.setText("No Data");
                }
            }
            if(name.equals("ViP-2")){
                imageview.setImageResource(R.drawable.vipen2);
                imageview.setColorFilter(Color.argb(1, 6, 3, 139));
                TextView itemTextView = rowView.findViewById(R.id.tv_advert);
                if(velocity != null && !velocity.isEmpty()) {
                    itemTextView.setText("Velocity: " + device.getVelocity());
                }else{
                    itemTextView.setText("No Data");
                }
            }
            // The else below binds to this ViPin test only, so ViPen and ViP-2 names also reach
            // the ViB- check and fail it because they lack "ViB-".
            if(name.equals("ViPin")){
                imageview.setImageResource(R.drawable.vipin_cutted);
                imageview.setColorFilter(Color.argb(1, 6, 3, 139));
                TextView itemTextView = rowView.findViewById(R.id.tv_advert);
                if(velocity != null && !velocity.isEmpty()) {
                    itemTextView.setText("Velocity: " + device.getVelocity());
                }else{
                    itemTextView.setText("No Data");
                }
            }
            else if(name.contains("ViB-")){
                // Reached for any name containing "ViB-" that is not exactly ViPin. The picture
                // follows the model digit, and if several tags match, the last one set wins.
                if(name.contains("ViB-1")) imageview.setImageResource(R.drawable.vib11);
                if(name.contains("ViB-2")) imageview.setImageResource(R.drawable.vib22);
                if(name.contains("ViB-4")) imageview.setImageResource(R.drawable.vib44);
                imageview.setColorFilter(Color.argb(1, 6, 3, 139));
                TextView itemTextView = rowView.findViewById(R.id.tv_advert);
                if(velocity != null && !velocity.isEmpty()) {
                    // Unlike the pen rows, ViB rows show the velocity text without a "Velocity: "
                    // prefix.
                    itemTextView.setText(device.getVelocity());
                }else{
                    itemTextView.setText("No Data");
                }
            }
        }

        TextView name_dev = rowView.findViewById(R.id.tv_name);
        // An empty name from a missing permission falls back to "No Name", just as a null one
        // does.
        if(name != null && !name.isEmpty()) {
            name_dev.setText(device.getName(activity.getApplicationContext()));
        }else{
            name_dev.setText("No Name");
        }

        TextView rssiView = rowView.findViewById(R.id.tv_rssi);
        rssiView.setText("RSSI: " + RSSI);

        TextView addressView = rowView.findViewById(R.id.tv_macaddr);
        if(address != null && !address.isEmpty()) {
            addressView.setText(device.getAddress());
        }else{
            addressView.setText("No Address");
        }

        // The colour view is hidden for the same names that get a picture above. For any other
        // name its visibility stays as the layout or a recycled row left it.
        TextView textview_color = rowView.findViewById(R.id.text_view_color);
        if (name != null) {
            if (name.equals("ViPen")) {
                textview_color.setVisibility(View.GONE);
            }
            if (name.equals("ViP-2")) {
                textview_color.setVisibility(View.GONE);
            }
            if (name.equals("ViPin")) {
                textview_color.setVisibility(View.GONE);
            } else if (name.contains("ViB-")) {
                textview_color.setVisibility(View.GONE);
            }
        }

        return rowView;
    }
}
