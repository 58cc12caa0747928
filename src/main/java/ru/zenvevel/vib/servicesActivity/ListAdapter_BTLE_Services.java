/*
 * Adapter for an expandable list, with GATT services as groups and their characteristics as
 * children. Children are found by the service UUID string in the map the caller supplies. Both
 * collections are used as given rather than copied, so later changes show on the next refresh.
 */
package ru.zenvevel.vib.servicesActivity;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Раскрывающийся список: сервисы датчика, под каждым его характеристики (ключ списка - UUID сервиса).
 */
public class ListAdapter_BTLE_Services extends BaseExpandableListAdapter {

    private final Activity activity;
    private final ArrayList<BluetoothGattService> services_ArrayList;
    private final HashMap<String, ArrayList<BluetoothGattCharacteristic>> characteristics_HashMap;

    public ListAdapter_BTLE_Services(Activity activity, ArrayList<BluetoothGattService> listDataHeader,
                                     HashMap<String, ArrayList<BluetoothGattCharacteristic>> listChildData) {
        this.activity = activity;
        this.services_ArrayList = listDataHeader;
        this.characteristics_HashMap = listChildData;
    }

    @Override
    public int getGroupCount() {
        return services_ArrayList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The map must hold a list for every service UUID in the header list. A missing key makes
        // get return null.
        return characteristics_HashMap.get(services_ArrayList.get(groupPosition).getUuid().toString()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return services_ArrayList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return characteristics_HashMap.get(services_ArrayList.get(groupPosition).getUuid().toString()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which fits hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView. Otherwise a plain TextView is
        // created showing the raw UUID.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        view.setText(((BluetoothGattService) getGroup(groupPosition)).getUuid().toString());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        view.setText(((BluetoothGattCharacteristic) getChild(groupPosition, childPosition)).getUuid().toString());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
