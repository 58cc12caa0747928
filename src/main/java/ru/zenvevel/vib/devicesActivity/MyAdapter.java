/*
 * Feeds scanned BLE devices to a RecyclerView and filters them by the search mode held in
 * MainActivity's static fields. Binding reads each device's name, address and velocity text,
 * derives a battery figure from that text and picks a picture by name. It also wires a click that
 * passes those values to MainActivity.onItemRecycleClick. Filtering stores the query in
 * MainActivity. publishResults then builds the shown list, makes it this adapter's list and
 * rewrites MainActivity's map and list to match. Each pass thus starts from whatever list the
 * previous pass left in devices.
 */
package ru.zenvevel.vib.devicesActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.enums.FindTypes;

public class MyAdapter extends RecyclerView.Adapter<MyViewHolder> implements Filterable {

    Context context;
    List<BTLEDevice> devices;
    List<BTLEDevice> devicesFiltered;
    MainActivity main;

    /**
     * devices and devicesFiltered start as the same list object. Stable ids let RecyclerView match
     * rows across notifyDataSetChanged.
     */
    public MyAdapter(MainActivity mainActivity, Context context, ArrayList<BTLEDevice> devices){
        this.context = context;
        this.devices = devices;
        this.devicesFiltered = devices;
        main = mainActivity;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new MyViewHolder(inflater.inflate(R.layout.btle_device_list_item, parent, false));
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the address string's hashCode, so a device keeps its id when its
        // position in the list changes.
        return devices.get(position).getAddress().hashCode(); // Возвращает уникальный идентификатор, основанный на адресе устройства
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        String name = devices.get(position).getName(context.getApplicationContext());
        String address = devices.get(position).getAddress();
        String advert = devices.get(position).getVelocity();

        // The battery value comes from the velocity text split on spaces. The first word
        // containing "зарядка" gives 101; otherwise the first word containing "%" is parsed with
        // the sign removed, so "87%" gives 87. With neither, the value stays 0. A "%" word that is
        // not a plain integer makes parseInt throw.
        String[] words = advert.split(" ");
        int battery = 0;

        for (String word : words) {
            if (word.contains("зарядка")) {
                battery = 101;
                break; // Выходим из цикла, так как мы нашли нужное значение
            }
            if (word.contains("%")) {
                battery = Integer.parseInt(word.replace("%", ""));
                break;
            }
        }

        holder.tv_name.setText(name);
        holder.tv_rssi.setText("RSSI: " + devices.get(position).getRSSI());
        holder.tv_macaddr.setText(address);
        holder.tv_advert.setText(devices.get(position).getVelocity());

        if (name != null) {
            if (name.equals("ViPen")) {
                holder.imageView2.setImageResource(R.drawable.vipen_black_white_numbers_cutted);
                holder.imageView2.setColorFilter(Color.argb(1, 6, 3, 139));
                holder.text_view_color.setVisibility(View.GONE);
            }
            if (name.equals("ViP-2")) {
                holder.imageView2.setImageResource(R.drawable.vipen2);
                holder.imageView2.setColorFilter(Color.argb(1, 6, 3, 139));
                holder.text_view_color.setVisibility(View.GONE);
            }
            // As in the list adapter, the else ties this test to the ViB- branch, so names already
            // handled as ViPen or ViP-2 also reach the ViB- check and fail it.
            if (name.equals("ViPin")) {
                holder.imageView2.setImageResource(R.drawable.vipin_cutted);
                holder.imageView2.setColorFilter(Color.argb(1, 6, 3, 139));
                holder.text_view_color.setVisibility(View.GONE);
            }
            else if (name.contains("ViB-")) {
                if (name.contains("ViB-1")) holder.imageView2.setImageResource(R.drawable.vib11);
                if (name.contains("ViB-2")) holder.imageView2.setImageResource(R.drawable.vib22);
                if (name.contains("ViB-4")) holder.imageView2.setImageResource(R.drawable.vib44);
                holder.imageView2.setColorFilter(Color.argb(1, 6, 3, 139));
                holder.text_view_color.setVisibility(View.GONE);
            }
        }
        // Copied into an effectively final local so the click lambda can capture it; the lambda
        // also captures this bind's position, name and address.
        int finalBattery = battery;
        holder.itemView.setOnClickListener(v -> {
            main.onItemRecycleClick(v, position, name, address, finalBattery);
        });
    }
    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                String query = charSequence.toString();

                // Both fields get the raw, unpadded text, while searchNumber gets the padded form
                // below.
                MainActivity.searchName = query;
                MainActivity.searchAdr = query;

                // номер дополняется ведущими нулями до 4 символов
                if (query.length() < 4) {
                    // Padding lets a short number match a four-character serial: "42" becomes
                    // "0042", and an empty query becomes "0000". As a result, searchNumber is
                    // never empty after this step.
                    int zerosNeeded = 4 - query.length();
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < zerosNeeded; i++) {
                        builder.append("0");
                    }
                    builder.append(query);
                    query = builder.toString();
                }

                MainActivity.searchNumber = query;
                List<BTLEDevice> filter = new ArrayList<>();

                // Matching here is case-sensitive against the padded query and calls getName on
                // every device.
                for (BTLEDevice device : devices) {
                    if (device.getName(context.getApplicationContext()).contains(query)) {
                        filter.add(device);
                    }
                }

                results.values = filter;
                Log.d("My", "filterResults " + results);
                Log.d("My", "devices " + devices.toString());
                return results;
            }




            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Each device is kept by the first rule that fits. NAME and ADDRESS modes match
                // case-insensitively on name or address. NUMBER mode matches on characters 5 to 8
                // of the velocity text, which must then be at least nine characters long. Because
                // && binds tighter than ||, an empty searchNumber passes every device through the
                // first rule whatever the mode.
                devicesFiltered = new ArrayList<>();
                for(int i = 0; i < devices.size();i++){
                    if(MainActivity.howToFind == FindTypes.NAME && devices.get(i).getName(context.getApplicationContext()).toLowerCase().contains(MainActivity.searchName.toLowerCase()) || MainActivity.searchNumber.isEmpty()){
                        devicesFiltered.add(devices.get(i));
                    }else if(MainActivity.howToFind == FindTypes.ADDRESS && devices.get(i).getAddress().toLowerCase().contains(MainActivity.searchAdr.toLowerCase()) || MainActivity.searchNumber.isEmpty()){
                        devicesFiltered.add(devices.get(i));
                    }else if(MainActivity.howToFind == FindTypes.NUMBER && (devices.get(i).getVelocity().substring(5, 9).toLowerCase().contains(MainActivity.searchNumber.toLowerCase()) || MainActivity.searchNumber.isEmpty())){
                        devicesFiltered.add(devices.get(i));
                    }
                }

                // The adapter shows the filtered list from now on.
                devices = devicesFiltered;
                // The static map, keyed by address, is rebuilt from the filtered result so
                // MainActivity sees only the devices now shown.
                MainActivity.mBTDevicesHashMap.clear();

                // The old static list is emptied, then replaced by the filtered list itself, not a
                // copy, so this adapter and MainActivity share one list from here on.
                MainActivity.devices.clear();
                for(int i = 0; i < devicesFiltered.size(); i++){
                    MainActivity.mBTDevicesHashMap.put(devicesFiltered.get(i).getAddress(), devicesFiltered.get(i));
                }

                MainActivity.devices = (ArrayList<BTLEDevice>) devicesFiltered;
                Log.d("My", "devicesFiltered " + devicesFiltered);

                notifyDataSetChanged();

            }
        };
    }
}
