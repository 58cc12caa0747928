/*
 * Builds one list row per launch number in counter, filling it from the row of the shared static
 * dataForList at the same position and from the shared static dataSetting. Besides the plane 1 and
 * plane 2 values, each row gets a status label from entry 4 and a background shade from entry 10,
 * so data rows need at least eleven entries. Status "0" and "1", and "2" only in two-plane mode,
 * replace the "Пуск N" number with a highlighted label. dataSetting entry 0 sets the plane mode
 * and entry 4 sets the unit label.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ru.zenvevel.vib.R;

public class ListAdapterLaunchesCalculation extends ArrayAdapter<Integer> {

    Activity activity;
    int layoutResourceID;
    ArrayList<Integer> counter;
    ArrayList<ArrayList<String>> aList;

    /**
     * counter becomes the adapter's backing list, so its size sets the row count and the positions
     * passed to getView.
     */
    public ListAdapterLaunchesCalculation(Activity activity, int layoutResourceID, ArrayList<Integer> counter, ArrayList<ArrayList<String>> aList) {
        super(activity.getApplicationContext(), layoutResourceID, counter);
        this.activity = activity;
        this.layoutResourceID = layoutResourceID;
        this.counter = counter; //список индексов запусков
        this.aList = aList;
    }

    /**
     * Each call rewrites the visibility, status text and background of the row, because a recycled
     * view may still carry the state of another launch.
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        View rowView = convertView; // вид

        if (rowView == null) {
            //Получение менеджера макетов, который переведет файл ресурса разметки в соответствующих виджетов
            LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // начинка
            rowView = inflater.inflate(layoutResourceID, parent, false);
        }

        //условие двухплоскостности
        boolean isTwoPlane;
        // For example, mode "1" gives two planes, while "0" or "3" gives one.
        isTwoPlane = !dataSetting.get(0).equals("0") && !dataSetting.get(0).equals("3");

        // Container whose background shows whether entry 10 of the row is "1".
        final ConstraintLayout elementLaunch = rowView.findViewById(R.id.elementLaunch);

        final TextView statusLaunch = rowView.findViewById(R.id.textView6);

        final TextView amplitude_1 = rowView.findViewById(R.id.amplitude_1);
        final TextView angle_1_1 = rowView.findViewById(R.id.angle_1_1);

        final TextView amplitude_2 = rowView.findViewById(R.id.amplitude_2);
        final TextView angle_2_1 = rowView.findViewById(R.id.angle_2_1);

        final TextView a_1 = rowView.findViewById(R.id.a_1);
        final TextView p_1 = rowView.findViewById(R.id.p_1);

        final TextView a_2 = rowView.findViewById(R.id.a_2);
        final TextView p_2 = rowView.findViewById(R.id.p_2);

        //если массив для отображения данных не содержит информации(на случай вывода расчетных коэффициентов)
        if (dataForList.get(position).get(0).equals("0") &&
                dataForList.get(position).get(1).equals("0") &&
                dataForList.get(position).get(2).equals("0") &&
                dataForList.get(position).get(3).equals("0") &&
                dataForList.get(position).get(5).equals("0") &&
                dataForList.get(position).get(6).equals("0") &&
                dataForList.get(position).get(7).equals("0") &&
                dataForList.get(position).get(8).equals("0")) {

            // Entry 4 is left out of this check because it holds the launch status, not a measured
            // value.
            amplitude_1.setText("");
            angle_1_1.setText("");
            amplitude_2.setText("");
            angle_2_1.setText("");
            a_1.setText("");
            p_1.setText("");
            a_2.setText("");
            p_2.setText("");
        } else {
            //массив не содержит расчетных коэффициентов
            amplitude_1.setText("\u041c = " + dataForList.get(position).get(0));
            angle_1_1.setText("\u2220 = " + dataForList.get(position).get(1));
            a_1.setText("\u0410 = " + dataForList.get(position).get(5));
            p_1.setText("\u0424 = " + dataForList.get(position).get(6));

            // Cleared so that a single-plane setup never shows plane 2 values left in a recycled
            // row.
            amplitude_2.setText("");
            angle_2_1.setText("");
            a_2.setText("");
            p_2.setText("");

            //если двухплоскостность
            if (isTwoPlane) {
                // Entries 2, 3, 7 and 8 are the plane 2 counterparts of entries 0, 1, 5 and 6.
                amplitude_2.setText("\u041c = " + dataForList.get(position).get(2));
                angle_2_1.setText("\u2220 = " + dataForList.get(position).get(3));
                a_2.setText("\u0410 = " + dataForList.get(position).get(7));
                p_2.setText("\u0424 = " + dataForList.get(position).get(8));
            }
        }

        // Accent colour is fetched once and shared by the three highlighted status cases.
        int color = ContextCompat.getColor(getContext(), R.color.colorAccent);

        //номер пуска
        TextView nom_1 = rowView.findViewById(R.id.textView4);
        // Made visible again because the status cases below may hide it, and a reused row could
        // stay hidden.
        nom_1.setVisibility(View.VISIBLE);
        nom_1.setText("Пуск " + String.valueOf(counter.get(position)));

        Log.d("My", dataForList.get(position).get(4));
        //статус запуска
        switch (dataForList.get(position).get(4)) {
            // A first trial launch hides the number and shows "ПРОБНЫЙ 1" in the accent colour.
            case "1":
                //статус - пробный 1
                statusLaunch.setText("ПРОБНЫЙ 1");
                statusLaunch.setTextColor(color);
                nom_1.setVisibility(View.GONE);
                break;
            // A second trial launch exists only with two planes; in single-plane mode the status
            // stays blank and "Пуск N" remains shown.
            case "2":
                //статус, если двухплоскостность
                if (isTwoPlane) {
                    statusLaunch.setText("ПРОБНЫЙ 2");
                    statusLaunch.setTextColor(color);
                    nom_1.setVisibility(View.GONE);
                } else {
                    //если не двухплоскостность
                    statusLaunch.setText("");
                }
                break;
            // The reference launch shows "ПУСК 0" in place of its number.
            case "0":
                //статус - пуск 0
                statusLaunch.setText("ПУСК 0");
                statusLaunch.setTextColor(color);
                nom_1.setVisibility(View.GONE);
                break;
            // Ordinary launches get an empty status and keep their "Пуск N" number visible.
            default:
                statusLaunch.setText("");
                break;
        }

        //цвет фона зависит от признака элемента
        if (dataForList.get(position).get(10).equals("1")) {
            // Entry 10 equal to "1" gives the darker gray, and any other value gives the light
            // gray, which separates marked launches.
            elementLaunch.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGrayNotVeryLight));
        } else {
            elementLaunch.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGrayLight));
        }

        final TextView type_text = rowView.findViewById(R.id.textView5);

        Log.d("My", "dataSetting.get(2) = " + dataSetting.get(4));
        // Entry 4 of dataSetting picks the unit label: "1" gives "S мкм" and "0" gives "V мм/с".
        if (dataSetting.get(4).equals("1")) {
            type_text.setText("S мкм");
        } else if (dataSetting.get(4).equals("0")) {
            type_text.setText("V мм/с");
        }

        // The row is returned with its number, status, values and background all set for this
        // position.
        return (rowView);
    }
}
