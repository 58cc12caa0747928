package ru.zenvevel.vib.ViB.ViBBalancing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenvevel.vib.R;

/**
 * Активити для вычисления векторной суммы и разности
 */

public class VectorCalculation extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vector_calculation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Функция вычисления векторной суммы
     * @param x1 амплитуда первого вектора
     * @param y1 угол первого вектора в градусах
     * @param x2 амплитуда второго вектора
     * @param y2 угол второго вектора в градусах
     * @return double[] возвращаемые значения - массив с двумя значениями - 0 - амплитуда, 1 - угол
     */
    private static double[] calcVectSumm(double x1, double y1, double x2, double y2) {
        // Adds two vectors given as amplitude and angle in degrees by summing their projections.
        // For example, 3 at 0° plus 4 at 90° gives x = 3, y = 4, amplitude 5 and angle about
        // 53.13°. atan2 returns angles from -180 to 180, so 1 at 0° plus 1 at -90° gives -45°, not
        // 315°.
        double[] answerVect= new double[2];
        answerVect[0] = 0; // амплитуда
        answerVect[1] = 0; // угол

        double x = 0;  // переменная для хранения значения проекции вектора суммы амплитуд на ось абсцисс
        double y = 0;  // переменная для хранения значения проекции вектора суммы амплитуд на ось ординат

        // переводим градусы в радианы
        y1 = Math.toRadians(y1);
        y2 = Math.toRadians(y2);

        // вычисляем проекцию суммы векторов на ось x
        x = Math.cos(y1) * x1 + Math.cos(y2) * x2;

        // вычисляем проекцию суммы векторов на ось y
        y = Math.sin(y1) * x1 + Math.sin(y2) * x2;

        // вычисляем конечные амплитуду
        answerVect[0] = Math.sqrt(x*x + y*y);

        // вычисляем конечное значение угла
        answerVect[1] = Math.toDegrees(Math.atan2(y, x)); // результат получается в градусах

        return answerVect;
    }

    /**
     * Функция заполнения пустых EditText нулями
     */
    private void fillEmpties() {
        // The order is A amplitude, A angle, B amplitude, B angle, C amplitude, C angle, matching
        // the fields read in the click handler.
        EditText editText1 = findViewById(R.id.editTextText);
        EditText editText2 = findViewById(R.id.editTextText8);
        EditText editText3 = findViewById(R.id.editTextText6);
        EditText editText4 = findViewById(R.id.editTextText9);
        EditText editText5 = findViewById(R.id.editTextText7);
        EditText editText6 = findViewById(R.id.editTextText10);

        EditText[] editTexts = new EditText[] { editText1, editText2, editText3, editText4, editText5, editText6};

        for(EditText e : editTexts) {
            // Empty fields become "0" so that Double.parseDouble does not throw on them. Text that
            // is not a number still throws.
            if (e.getText().toString().isEmpty()) {
                e.setText("0");
            }
        }
    }

    /**
     * Обработчик нажатия кнопки расчета векторной суммы и разности
     * @param view представление макета интерфейса
     */
    public void onVectorCalculationCalculatorClicked(View view) {
        // Decides which vector is unknown. Empty fields are first filled with "0"; a vector then
        // counts as given when its amplitude or its angle text is anything other than exactly "0".
        // When A and B are given, C is computed from them; otherwise B or A is derived from the
        // other two.
        fillEmpties();

        EditText amplitudeA = findViewById(R.id.editTextText);
        EditText degreeA = findViewById(R.id.editTextText8);

        EditText amplitudeB = findViewById(R.id.editTextText6);
        EditText degreeB = findViewById(R.id.editTextText9);

        EditText amplitudeC = findViewById(R.id.editTextText7);
        EditText degreeC = findViewById(R.id.editTextText10);

        // Если вектор A задан (не равен "0")...
        if ((!amplitudeA.getText().toString().equals("0") && amplitudeA.getText() != null)
                || (!degreeA.getText().toString().equals("0") && degreeA.getText() != null))
        {
            if ((!amplitudeB.getText().toString().equals("0") && amplitudeB.getText() != null)
                    || (!degreeB.getText().toString().equals("0") && degreeB.getText() != null)) {
                if ((!amplitudeC.getText().toString().equals("0") && amplitudeC.getText() != null)
                        || (!degreeC.getText().toString().equals("0") && degreeC.getText() != null)) {
                    double amplitudeCNr;
                    double degreeCNr;

                    double[] answer =
                            calcVectSumm(
                                    Double.parseDouble(amplitudeA.getText().toString()),
                                    Double.parseDouble(degreeA.getText().toString()),
                                    Double.parseDouble(amplitudeB.getText().toString()),
                                    Double.parseDouble(degreeB.getText().toString())
                            );

                    amplitudeCNr = answer[0];
                    degreeCNr = answer[1];

                    // Rounds to one decimal. For example, 53.1301 * 10 = 531.301 rounds to 531 and
                    // divides to 53.1. The cast to double is needed because Math.round returns a
                    // long, and long division would drop the decimal.
                    amplitudeC.setText( String.valueOf( (double) (Math.round(amplitudeCNr * 10 )) / 10 ) );
                    degreeC.setText( String.valueOf( (double) (Math.round(degreeCNr * 10 )) / 10 ) );

                } // Если вектор C не задан...
                else {
                    double amplitudeCNr;
                    double degreeCNr;

                    double[] answer =
                            calcVectSumm(
                                    Double.parseDouble(amplitudeA.getText().toString()),
                                    Double.parseDouble(degreeA.getText().toString()),
                                    Double.parseDouble(amplitudeB.getText().toString()),
                                    Double.parseDouble(degreeB.getText().toString())
                            );
                    amplitudeCNr = answer[0];
                    degreeCNr = answer[1];

                    amplitudeC.setText( String.valueOf( (double) (Math.round(amplitudeCNr * 10 )) / 10 ) );
                    degreeC.setText( String.valueOf( (double) (Math.round(degreeCNr * 10 )) / 10 ) );
                }
            }
            else {
                // Высчитываем вектор B и устанавливаем

                double degreeBNr;   // новая угол вектора B

                // Reverses A by subtracting 180° and wrapping once into 0..360, then adds the
                // result to C, so B = C - A. For example, A at 30° becomes -150° and wraps to 210°;
                // A at 200° becomes 20°. A single wrap covers inputs from -180 to 900.
                degreeBNr = Double.parseDouble(degreeA.getText().toString()) - 180;

                if (degreeBNr < 0 ) {
                    degreeBNr = degreeBNr + 360;
                }
                else if (degreeBNr > 360) {
                    degreeBNr = degreeBNr - 360;
                }

                double amplitudeBNr;
                double degreeCNr;

                double[] answer =
                        calcVectSumm(
                                Double.parseDouble(amplitudeC.getText().toString()),
                                Double.parseDouble(degreeC.getText().toString()),
                                Double.parseDouble(amplitudeA.getText().toString()),
                                Double.parseDouble(String.valueOf(degreeBNr))
                        );
                amplitudeBNr = answer[0];
                degreeCNr = answer[1];

                // B's angle comes straight from atan2, so it lies in -180..180 rather than the
                // 0..360 range used for the reversed angle.
                amplitudeB.setText( String.valueOf( (double) (Math.round(amplitudeBNr * 10 )) / 10 ) );
                degreeB.setText( String.valueOf( (double) (Math.round(degreeCNr * 10 )) / 10 ) );

            }
        } // Если вектор A не задан...
        else {
            // Высчитываем вектор A и устанавливаем

            double degreeANr;   // новая угол вектора A

            // Same reversal as for B, but B is reversed and added to C to give A = C - B.
            degreeANr = Double.parseDouble(degreeB.getText().toString()) - 180;

            double amplitudeANr;
            double degreeCNr;

            if (degreeANr < 0 ) {
                degreeANr = degreeANr + 360;
            }
            else if (degreeANr > 360) {
                degreeANr = degreeANr - 360;
            }

            double[] answer =
                    calcVectSumm(
                            Double.parseDouble(amplitudeC.getText().toString()),
                            Double.parseDouble(degreeC.getText().toString()),
                            Double.parseDouble(amplitudeB.getText().toString()),
                            Double.parseDouble(String.valueOf(degreeANr))
                    );
            amplitudeANr = answer[0];
            degreeCNr = answer[1];

            amplitudeA.setText( String.valueOf( (double) (Math.round(amplitudeANr * 10 )) / 10 ) );
            degreeA.setText( String.valueOf( (double) (Math.round(degreeCNr * 10 )) / 10 ) );
        }
    }

    /**
     * Обработчик нажатия кноки "Назад"
     * @param view представление макета интерфейса
     */
    public void onbutton_back_calculationVectorClicked(View view) {
        Intent answerIntent = new Intent();

        // Returns RESULT_OK with an empty intent, so no computed values are passed back to the
        // caller.
        setResult(RESULT_OK, answerIntent);
        finish();
    }
}
