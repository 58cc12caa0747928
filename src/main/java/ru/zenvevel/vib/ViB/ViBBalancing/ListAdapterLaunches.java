/*
 * Builds one list row per launch number in counter, taking the row's measured values from the
 * shared static dataForList at the same position and display modes from the shared static
 * dataSetting. getView reuses or inflates the row view, then blanks every value field when all
 * shown slots of that data row are "0". Otherwise it writes the plane 1 values, and the plane 2
 * values only in two-plane mode. dataForList needs at least as many rows as counter, each with at
 * least nine entries, and dataSetting needs at least five entries.
 */
package ru.zenvevel.vib.ViB.ViBBalancing;

import static ru.zenvevel.vib.ViB.ActivityBTLEServicesViBBalancing.dataForList;
import static ru.zenvevel.vib.ViB.ActivityBTLEServicesViBBalancing.dataSetting;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenvevel.vib.R;

public class ListAdapterLaunches extends ArrayAdapter<Integer> {

    /**
     * Used only for its application context, which supplies the layout inflater.
     */
    Activity activity;
    int layoutResourceID;
    ArrayList<Integer> counter;
    ArrayList<ArrayList<String>> aList;

    /**
     * counter is also handed to ArrayAdapter, so its size sets how many rows the list shows and
     * which positions getView receives.
     */
    public ListAdapterLaunches(Activity activity, int layoutResourceID, ArrayList<Integer> counter, ArrayList<ArrayList<String>> aList) {
        super(activity.getApplicationContext(), layoutResourceID, counter);
        this.activity = activity;
        this.layoutResourceID = layoutResourceID;
        this.counter = counter; //список индексов запусков
        this.aList = aList;
    }

    public View getView (int position, View convertView, ViewGroup parent) {

        View rowView = convertView; // вид

        // A non-null convertView is a recycled row, so inflation is skipped; the fields below are
        // set again so that another launch's values are replaced.
        if (rowView == null) {
            //Получение менеджера макетов, который переведет файл ресурса разметки в соответствующих виджетов
            LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // начинка
            rowView = inflater.inflate(layoutResourceID, parent, false);
        }

        //условие двухплоскостности
        boolean isTwoPlane = !dataSetting.get(0).equals("0") && !dataSetting.get(0).equals("3");

        // The _1 views show plane 1 from entries 0, 1, 5 and 6; the _2 views show plane 2 from
        // entries 2, 3, 7 and 8. Any dataSetting mode other than "0" or "3" counts as two-plane.
        final TextView amplitude_1 = rowView.findViewById(R.id.amplitude_1);
        final TextView angle_1_1 = rowView.findViewById(R.id.angle_1_1);

        final TextView amplitude_2 = rowView.findViewById(R.id.amplitude_2);
        final TextView angle_2_1 = rowView.findViewById(R.id.angle_2_1);

        final TextView a_1 = rowView.findViewById(R.id.a_1);
        final TextView p_1 = rowView.findViewById(R.id.p_1);

        final TextView a_2 = rowView.findViewById(R.id.a_2);
        final TextView p_2 = rowView.findViewById(R.id.p_2);

        //если массив для отображения данных не содержит информации(на случай вывода коэффициентов)
        if (dataForList.get(position).get(0).equals("0") &&
                dataForList.get(position).get(1).equals("0") &&
                dataForList.get(position).get(2).equals("0") &&
                dataForList.get(position).get(3).equals("0") &&
                dataForList.get(position).get(5).equals("0") &&
                dataForList.get(position).get(6).equals("0") &&
                dataForList.get(position).get(7).equals("0") &&
                dataForList.get(position).get(8).equals("0")) {

            // Entry 4 is not part of the check, so a row whose shown entries are all "0" blanks
            // out whatever entry 4 holds.
            amplitude_1.setText("");
            angle_1_1.setText("");
            amplitude_2.setText("");
            angle_2_1.setText("");
            a_1.setText("");
            p_1.setText("");
            a_2.setText("");
            p_2.setText("");
        } else {
            //массив не содержит коэффициентов
            amplitude_1.setText("\u041c = " + dataForList.get(position).get(0));
            angle_1_1.setText("\u2220 = " + dataForList.get(position).get(1));
            a_1.setText("\u0410 = " + dataForList.get(position).get(5));
            p_1.setText("\u0424 = " + dataForList.get(position).get(6));

            // Plane 2 is cleared first, so a recycled row that last showed two planes is empty
            // when isTwoPlane is false.
            amplitude_2.setText("");
            angle_2_1.setText("");
            a_2.setText("");
            p_2.setText("");

            //если двухплоскостность
            if (isTwoPlane) {
                amplitude_2.setText("\u041c = " + dataForList.get(position).get(2));
                angle_2_1.setText("\u2220 = " + dataForList.get(position).get(3));
                a_2.setText("\u0410 = " + dataForList.get(position).get(7));
                p_2.setText("\u0424 = " + dataForList.get(position).get(8));
            }
        }

        //номер пуска
        final TextView nom_1 = rowView.findViewById(R.id.textView4);
        // Shows the value stored in counter, not the position: counter [0, 1, 5] labels the third
        // row "Пуск 5".
        nom_1.setText("Пуск " + String.valueOf(counter.get(position)));

        final TextView type_text = rowView.findViewById(R.id.textView5);

        Log.d("My", "dataSetting.get(2) = " + dataSetting.get(4));
        // dataSetting entry 4 chooses the unit label: "1" gives displacement in µm and "0" gives
        // velocity in mm/s.
        if (dataSetting.get(4).equals("1")) {
            type_text.setText("S мкм");
        } else if (dataSetting.get(4).equals("0")) {
            type_text.setText("V мм/с");
        }



        return (rowView);
    }
}
