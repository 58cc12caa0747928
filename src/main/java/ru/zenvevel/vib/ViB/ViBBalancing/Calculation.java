package ru.zenvevel.vib.ViB.ViBBalancing;

import static ru.zenvevel.vib.ViB.ActivityBTLEServicesViBBalancing.Numbers;
import static ru.zenvevel.vib.ViB.ActivityBTLEServicesViBBalancing.dataForList;
import static ru.zenvevel.vib.ViB.ActivityBTLEServicesViBBalancing.dataSetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvevel.vib.R;

/**
 * Расчёт корректирующих масс по сохранённым пускам (открывается с экрана балансировки) методом
 * коэффициентов влияния: пуск 0 (статус "0") без пробных масс, пробный 1 (статус "1") с пробной
 * массой в плоскости 1 и, в режиме двух плоскостей ("2"), пробный 2 (статус "2") с пробной массой
 * в плоскости 2 (пробная масса 1 снята). Из строки пуска берутся массы и углы (0-3), амплитуды и
 * фазы каналов 1 и 2 (5-8); углы масс и фазы отсчитываются в одну сторону.
 */
public class Calculation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculation);

        int planes = dataSetting.get(0).equals("2") ? 2 : 1;
        TextView[] correctionText = {findViewById(R.id.textViewCorrection1), findViewById(R.id.textViewCorrection2)};
        correctionText[1].setVisibility(planes == 2 ? View.VISIBLE : View.GONE);

        // Строки пуска 0 и пробных пусков; использованные строки выделяются фоном (запись 10)
        int[] rows = new int[planes + 1];
        for (int k = 0; k <= planes; k++) {
            rows[k] = -1;
            for (int i = 0; i < dataForList.size() && rows[k] < 0; i++) {
                if (dataForList.get(i).get(4).equals(String.valueOf(k))) {
                    rows[k] = i;
                    dataForList.get(i).set(10, "1");
                }
            }
        }

        try {
            double[][] a0 = new double[planes][];
            double[][][] a = new double[planes][planes][];
            double[][] trial = new double[planes][];
            for (int p = 0; p < planes; p++) {
                a0[p] = vector(rows[0], 5 + 2 * p);
                trial[p] = vector(rows[p + 1], 2 * p);
                for (int s = 0; s < planes; s++) {
                    a[p][s] = vector(rows[p + 1], 5 + 2 * s);
                }
            }
            double[][] w = correction(a0, a, trial);
            for (int p = 0; p < planes; p++) {
                double mass = Math.hypot(w[p][0], w[p][1]);
                if (Double.isNaN(mass) || Double.isInfinite(mass)) throw new ArithmeticException();
                double angle = (Math.toDegrees(Math.atan2(w[p][1], w[p][0])) + 360) % 360;
                correctionText[p].setText("Плоскость " + (p + 1) + ": М = " + (float) Math.round(mass * 10) / 10
                        + ", ∠ = " + (float) Math.round(angle * 10) / 10 + "°");
            }
        } catch (Exception e) {
            // нет нужного пуска, пустое поле или пробная масса ничего не изменила
            correctionText[0].setText("Недостаточно данных для расчёта");
            correctionText[1].setText("");
        }

        ListView listView = findViewById(R.id.listViewCalculation);
        listView.setAdapter(new ListAdapterLaunchesCalculation(this, R.layout.launches_list_item, Numbers, dataForList));
    }

    /** Вектор {re, im} из записей i (величина) и i + 1 (угол, градусы) строки пуска. */
    private static double[] vector(int row, int i) {
        double value = Double.parseDouble(dataForList.get(row).get(i));
        double angle = Math.toRadians(Double.parseDouble(dataForList.get(row).get(i + 1)));
        return new double[]{value * Math.cos(angle), value * Math.sin(angle)};
    }

    /**
     * Коэффициенты влияния alpha[s][p] = (a[p][s] - a0[s]) / trial[p], где a0[s] — вибрация датчика s
     * в пуске 0, a[p][s] — в пробном пуске плоскости p. Корректирующие массы w решают
     * alpha·w = -a0: для одной плоскости делением, для двух по правилу Крамера.
     */
    private static double[][] correction(double[][] a0, double[][][] a, double[][] trial) {
        int n = a0.length;
        double[][][] alpha = new double[n][n][];
        double[][] b = new double[n][];
        for (int s = 0; s < n; s++) {
            b[s] = new double[]{-a0[s][0], -a0[s][1]};
            for (int p = 0; p < n; p++) {
                alpha[s][p] = div(new double[]{a[p][s][0] - a0[s][0], a[p][s][1] - a0[s][1]}, trial[p]);
            }
        }
        if (n == 1) return new double[][]{div(b[0], alpha[0][0])};
        double[] det = sub(mul(alpha[0][0], alpha[1][1]), mul(alpha[0][1], alpha[1][0]));
        return new double[][]{
                div(sub(mul(b[0], alpha[1][1]), mul(alpha[0][1], b[1])), det),
                div(sub(mul(alpha[0][0], b[1]), mul(b[0], alpha[1][0])), det)};
    }

    private static double[] mul(double[] x, double[] y) {
        return new double[]{x[0] * y[0] - x[1] * y[1], x[0] * y[1] + x[1] * y[0]};
    }

    private static double[] sub(double[] x, double[] y) {
        return new double[]{x[0] - y[0], x[1] - y[1]};
    }

    private static double[] div(double[] x, double[] y) {
        double d = y[0] * y[0] + y[1] * y[1];
        return new double[]{(x[0] * y[0] + x[1] * y[1]) / d, (x[1] * y[0] - x[0] * y[1]) / d};
    }

    public void onbutton_back_calculationClicked(View view) {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
