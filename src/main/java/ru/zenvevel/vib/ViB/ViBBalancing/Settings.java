/*
 * Edits and stores one settings record for a balancing run and draws it as a set of rotated
 * images. onCreate reads the row with _id 20 from the data_of_launches table, checks the matching
 * radio buttons, sets two seek bars in steps of 10 degrees, and rotates the main images and their
 * second copies. Listeners registered afterwards keep those images in step with each later change.
 * Two captured arrays carry the drawing state the listeners share: the base angle with its signed
 * sensor offset, and the direction sign. Saving writes the choices back to the same row, rebuilds
 * the shared list ActivityBTLEServicesViBBalancing.dataSetting and closes the screen; the back
 * button asks first unless a save has happened since the last resume.
 */
package ru.zenvevel.vib.ViB.ViBBalancing;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ru.zenvevel.vib.R;
import ru.zenvevel.vib.ViB.ActivityBTLEServicesViBBalancing;
import ru.zenvevel.vib.ViB.ActivityBTLEServicesViBMods;
import ru.zenvevel.vib.database.DBHelperLaunches;
import ru.zenvevel.vib.devicesActivity.MainActivity;

/**
 * The drawing state lives in onCreate locals captured by its listeners, so each new instance
 * starts again from the database row; only the save flag is kept as a field.
 */
public class Settings extends AppCompatActivity {
    /**
     * True once onsave_setting_clicked has run; onResume sets it back to false, and the back
     * button skips its confirmation dialog only while it is true.
     */
    private boolean saved = false;

    // Mirrors the angle across the vertical axis, rounded to whole degrees
    public float findInverseAngle(float angle){
        // The radius scales x and y alike, so it cancels out in atan2 and any positive value gives
        // the same angle.
        double r = 1.0;
        double x = r * Math.cos(Math.toRadians(angle));
        double y = r * Math.sin(Math.toRadians(angle));
        // atan2(y, -x) is about 180 − angle, folded into (−180, 180]. For example, 0 gives 180, 30
        // gives 150 and 200 gives −20. Applying it twice brings the angle back.
        float inverseAngle =(float)  Math.round(Math.toDegrees(Math.atan2(y, -x)));
        // Inputs outside one turn fold the same way: 370 gives 170 and −20 gives −160.
        return inverseAngle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Index 0 is the base rotation shared by the circle, paper and laser images; index 1 is
        // the sensor offset added on top only for the magnet image. Being arrays, both this and
        // the direction sign can be changed from the lambdas and anonymous listeners below, which
        // may not reassign captured locals.
        float[] magnet = new float[]{0,0};
        // 1 - normal direction, -1 - reversed direction
        int[] multiplierDirection = new int[] {1};
        MainActivity.ON_MAIN=1;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // group1 picks the launch mode; its four buttons map to the stored codes 0 to 3, here and
        // in onsave_setting_clicked, as radioButton2, radioButton3, radioButton4 and radioButton1.
        final RadioGroup group1 = findViewById(R.id.group1);
        final RadioButton radioButton2 = findViewById(R.id.radioButton2);
        final RadioButton radioButton3 = findViewById(R.id.radioButton3);
        final RadioButton radioButton4 = findViewById(R.id.radioButton4);
        final RadioButton radioButton1 = findViewById(R.id.radioButton1);

        Log.d("My", "EXTRA_NAME_SETTING "+ActivityBTLEServicesViBMods.LARGE_NAME);

        // For the ViB-2 device the launch mode is fixed to radioButton2, its group is hidden and
        // the second copy of the images is hidden; the stored Launch code is then ignored further
        // down.
        if (ActivityBTLEServicesViBMods.LARGE_NAME.equals("ViB-2")) {
            group1.check(radioButton2.getId());
            group1.setVisibility(View.GONE);

            ImageView imageViewArrowLeft2 = findViewById(R.id.imageViewArrowLeft2);

            ImageView imageViewCircle2 = findViewById(R.id.imageViewCircle2);
            ImageView imageViewCircleReversed2 = findViewById(R.id.imageViewCircleReversed2);

            ImageView imageViewPaper2 = findViewById(R.id.imageViewPaper2);
            ImageView imageViewPaperReversed2 = findViewById(R.id.imageViewPaperReversed2);

            ImageView imageViewLaser2 = findViewById(R.id.imageViewLaser2);
            ImageView imageViewMagnet2 = findViewById(R.id.imageViewMagnet2);

            imageViewArrowLeft2.setVisibility(View.GONE);

            imageViewCircle2.setVisibility(View.GONE);
            imageViewCircleReversed2.setVisibility(View.GONE);

            imageViewPaper2.setVisibility(View.GONE);
            imageViewPaperReversed2.setVisibility(View.GONE);

            imageViewMagnet2.setVisibility(View.GONE);
            imageViewLaser2.setVisibility(View.GONE);
        }

        // group2 holds the Mass_1 choice and group3 the direction saved as Angle_1; textView10 and
        // textView11 show the marker and sensor angles that are saved as Mass_2 and Angle_2.
        final RadioGroup group2 = findViewById(R.id.group2);
        final RadioButton radioButton5 = findViewById(R.id.radioButton5);
        final RadioButton radioButton6 = findViewById(R.id.radioButton6);

        final RadioGroup group3 = findViewById(R.id.group3);
        final RadioButton radioButton8 = findViewById(R.id.radioButton8);
        final RadioButton radioButton9 = findViewById(R.id.radioButton9);
        final TextView textView10 = findViewById(R.id.textView10);
        final TextView textView11 = findViewById(R.id.textView11);

        DBHelperLaunches databaseSettingRead = new DBHelperLaunches(this);
        SQLiteDatabase database_r = databaseSettingRead.getReadableDatabase();


        // Only the row with _id 20 is read here and updated in the save handler; that row holds
        // this screen's settings.
        Cursor cursor = database_r.query("data_of_launches",
                new String[]{"Launch", "F", "Mass_1", "Angle_1", "Mass_2", "Angle_2"},
                "_id = ?",
                new String[]{String.valueOf(20)},
                null,
                null,
                null);

        // When the row is missing nothing below is restored, so the radio groups, seek bars and
        // images keep their layout state, magnet stays at zero and the direction sign stays 1.
        if(cursor != null && cursor.moveToFirst()){
            String launch = cursor.getString(cursor.getColumnIndex("Launch"));
            String mass1 = cursor.getString(cursor.getColumnIndex("Mass_1"));
            String angle1 = cursor.getString(cursor.getColumnIndex("Angle_1"));
            String mass2 = cursor.getString(cursor.getColumnIndex("Mass_2"));
            String angle2 = cursor.getString(cursor.getColumnIndex("Angle_2"));

            if (ActivityBTLEServicesViBMods.LARGE_NAME.equals("ViB-2")) {}
            else {
                // group1 is checked before its listener is registered, so the resizing that
                // listener does is repeated by hand below. A code outside 0 to 3 matches no case
                // and leaves the group as the layout set it.
                switch (launch) {
                    case "0":
                        group1.check(radioButton2.getId());
                        break;
                    case "1":
                        group1.check(radioButton3.getId());
                        break;
                    case "2":
                        group1.check(radioButton4.getId());
                        break;
                    case "3":
                        group1.check(radioButton1.getId());
                        break;
                }
            }

            if (mass1.equals("0")) group2.check(radioButton5.getId());
            else if (mass1.equals("1")) group2.check(radioButton6.getId());

            // Code 0 selects radioButton8, the reversed direction. This check also runs before the
            // group3 listener exists, so the reversed images are set up by the radioButton8 block
            // at the end of onCreate instead.
            if (angle1.equals("0")) group3.check(radioButton8.getId());
            else if (angle1.equals("1")) group3.check(radioButton9.getId());

            // Mass_2 and Angle_2 are stored as the label text, degree sign included; removing any
            // sign before appending one keeps it from doubling, so "30°" and "30" both show as
            // "30°".
            textView10.setText(mass2.replace("°","") + "°");
            textView11.setText(angle2.replace("°","") + "°");

            final SeekBar seekBarMarker = findViewById(R.id.seekBarMarker);
            final SeekBar seekBarSensor = findViewById(R.id.seekBarSensor);

            // Seek bar positions are the angle divided by 10 with integer division, so 30° gives 3
            // and 35° would give 3 as well. Text that is not a whole number once the sign is
            // removed makes parseInt throw. The seek bar listeners are not set yet, so these calls
            // redraw nothing.
            seekBarMarker.setProgress(Integer.parseInt(mass2.replace("°",""))/10);
            seekBarSensor.setProgress(Integer.parseInt(angle2.replace("°",""))/10);

            RadioButton radioButton4_find_a = findViewById(R.id.radioButton4);
            RadioButton radioButton3_find_a = findViewById(R.id.radioButton3);
            RadioButton radioButton1_find_a = findViewById(R.id.radioButton1);
            RadioButton radioButton2_find_a = findViewById(R.id.radioButton2);

            final ImageView imageViewCircle = findViewById(R.id.imageViewCircle);
            final ImageView imageViewCircleReversed = findViewById(R.id.imageViewCircleReversed);

            final ImageView imageViewPaper = findViewById(R.id.imageViewPaper);
            final ImageView imageViewPaperReversed = findViewById(R.id.imageViewPaperReversed);

            final ImageView imageViewLaser = findViewById(R.id.imageViewLaser);
            final ImageView imageViewMagnet = findViewById(R.id.imageViewMagnet);

            ImageView imageViewArrowLeft = findViewById(R.id.imageViewArrowLeft);

            ImageView imageViewArrowLeft2 = findViewById(R.id.imageViewArrowLeft2);

            ImageView imageViewCircle2 = findViewById(R.id.imageViewCircle2);
            ImageView imageViewCircleReversed2 = findViewById(R.id.imageViewCircleReversed2);

            ImageView imageViewPaper2 = findViewById(R.id.imageViewPaper2);
            ImageView imageViewPaperReversed2 = findViewById(R.id.imageViewPaperReversed2);

            ImageView imageViewLaser2 = findViewById(R.id.imageViewLaser2);
            ImageView imageViewMagnet2 = findViewById(R.id.imageViewMagnet2);



            // Code 0 is the reversed direction, the same one the group3 listener assigns to
            // radioButton8.
            if (angle1.equals("0")) multiplierDirection[0] = -1;

                // Launch mode radioButton4 shows the second copy of the images and draws the main
                // ones at 1.4 times; every other mode hides the copy and uses 1.1. This repeats
                // the group1 listener's work for the restored choice.
                if (radioButton4_find_a.isChecked()) {
                    imageViewArrowLeft2.setVisibility(View.VISIBLE);

                    // The copy takes the orientation the main circle and paper have at this
                    // moment, which is still the layout's, since they are reset only further
                    // below.
                    if (imageViewCircle.getVisibility()==View.VISIBLE)  imageViewCircle2.setVisibility(View.VISIBLE);
                    else if (imageViewCircleReversed.getVisibility()==View.VISIBLE) imageViewCircleReversed2.setVisibility(View.VISIBLE);

                    if (imageViewPaper.getVisibility()==View.VISIBLE) imageViewPaper2.setVisibility(View.VISIBLE);
                    else if (imageViewPaperReversed.getVisibility()==View.VISIBLE) imageViewPaperReversed2.setVisibility(View.VISIBLE);

                    imageViewMagnet2.setVisibility(View.VISIBLE);
                    imageViewLaser2.setVisibility(View.VISIBLE);

                    // Only the size changes here; a negative scaleX marks the arrow as mirrored,
                    // and keeping its sign keeps that mirroring.
                    if (imageViewArrowLeft.getScaleX() < 0.0) imageViewArrowLeft.setScaleX(-1.4f);
                    else imageViewArrowLeft.setScaleX(1.4f);

                    imageViewArrowLeft.setScaleY(1.4f);
                    imageViewCircle.setScaleX(1.4f);
                    imageViewCircle.setScaleY(1.4f);
                    imageViewCircleReversed.setScaleX(1.4f);
                    imageViewCircleReversed.setScaleY(1.4f);
                    imageViewPaper.setScaleX(1.4f);
                    imageViewPaper.setScaleY(1.4f);
                    imageViewPaperReversed.setScaleX(1.4f);
                    imageViewPaperReversed.setScaleY(1.4f);
                    imageViewMagnet.setScaleX(1.4f);
                    imageViewMagnet.setScaleY(1.4f);
                    imageViewLaser.setScaleX(1.4f);
                    imageViewLaser.setScaleY(1.4f);
                }

                else if (radioButton3_find_a.isChecked() || radioButton1_find_a.isChecked() || radioButton2_find_a.isChecked() || ActivityBTLEServicesViBMods.LARGE_NAME.equals("ViB-2")){
                    // If no launch button is checked and the device is not ViB-2, neither branch
                    // runs and the images keep their layout size and visibility.
                    imageViewArrowLeft2.setVisibility(View.GONE);

                    imageViewCircle2.setVisibility(View.GONE);
                    imageViewCircleReversed2.setVisibility(View.GONE);

                    imageViewPaper2.setVisibility(View.GONE);
                    imageViewPaperReversed2.setVisibility(View.GONE);

                    imageViewMagnet2.setVisibility(View.GONE);
                    imageViewLaser2.setVisibility(View.GONE);

                    if (imageViewArrowLeft.getScaleX() < 0.0) imageViewArrowLeft.setScaleX(-1.1f);
                    else imageViewArrowLeft.setScaleX(1.1f);

                    imageViewArrowLeft.setScaleY(1.1f);
                    imageViewCircle.setScaleX(1.1f);
                    imageViewCircle.setScaleY(1.1f);
                    imageViewCircleReversed.setScaleX(1.1f);
                    imageViewCircleReversed.setScaleY(1.1f);
                    imageViewPaper.setScaleX(1.1f);
                    imageViewPaper.setScaleY(1.1f);
                    imageViewPaperReversed.setScaleX(1.1f);
                    imageViewPaperReversed.setScaleY(1.1f);
                    imageViewMagnet.setScaleX(1.1f);
                    imageViewMagnet.setScaleY(1.1f);
                    imageViewLaser.setScaleX(1.1f);
                    imageViewLaser.setScaleY(1.1f);
                }

            // The main circle and paper start in the normal orientation; the reversed case swaps
            // them in the radioButton8 block at the end of onCreate.
            imageViewCircle.setVisibility(View.VISIBLE);
            imageViewCircleReversed.setVisibility(View.INVISIBLE);

            imageViewPaper.setVisibility(View.VISIBLE);
            imageViewPaperReversed.setVisibility(View.INVISIBLE);

            int marker = Integer.parseInt(mass2.replace("°",""));
            int sensor = Integer.parseInt(angle2.replace("°",""));

            // In the normal direction the stored angles are used as they are; in the reversed one
            // the base is mirrored and the offset negated. For example marker 30 and sensor 20 in
            // reverse give base 150 and offset −20, so the magnet image turns to 130 and the
            // others to 150.
            if (multiplierDirection[0] == 1) {
                magnet[0] = marker;
                magnet[1] = sensor;
            }
            else
            {
                magnet[0] = findInverseAngle(marker);
                magnet[1] = -sensor;
            }

            // Only the magnet image adds the sensor offset; circle, paper and laser all follow the
            // base angle alone.
            imageViewMagnet.setRotation(magnet[0] + magnet[1]);
            imageViewCircle.setRotation(magnet[0]);
            imageViewCircleReversed.setRotation(magnet[0]);
            imageViewPaper.setRotation(magnet[0]);
            imageViewPaperReversed.setRotation(magnet[0]);
            imageViewLaser.setRotation(magnet[0]);

            // The second copy is rotated even while hidden, so it is already correct if launch
            // mode radioButton4 is chosen later.
            imageViewMagnet2.setRotation(magnet[0]+magnet[1]);
            imageViewCircle2.setRotation(magnet[0]);
            imageViewCircleReversed2.setRotation(magnet[0]);
            imageViewPaper2.setRotation(magnet[0]);
            imageViewPaperReversed2.setRotation(magnet[0]);
            imageViewLaser2.setRotation(magnet[0]);
        }

        // Both are closed before any listener is set; the save handler opens its own helper.
        if(cursor != null) cursor.close();
        databaseSettingRead.close();

        ((RadioGroup) findViewById(R.id.group1)).setOnCheckedChangeListener((group, checkedId) -> {
            // Each change of launch mode looks the views up again and reapplies the 1.4 or 1.1
            // size and the second copy's visibility, by the same rules as the restore code above.
            // The copy's circle and paper take whichever orientation the main ones show, so
            // switching to radioButton4 keeps the current direction.
            final ImageView imageViewCircle = findViewById(R.id.imageViewCircle);
            final ImageView imageViewCircleReversed = findViewById(R.id.imageViewCircleReversed);

            final ImageView imageViewPaper = findViewById(R.id.imageViewPaper);
            final ImageView imageViewPaperReversed = findViewById(R.id.imageViewPaperReversed);

            final ImageView imageViewArrowLeft = findViewById(R.id.imageViewArrowLeft);
            final ImageView imageViewMagnet = findViewById(R.id.imageViewMagnet);
            final ImageView imageViewLaser = findViewById(R.id.imageViewLaser);

            ImageView imageViewArrowLeft2_findby = findViewById(R.id.imageViewArrowLeft2);

            ImageView imageViewCircle2_findby = findViewById(R.id.imageViewCircle2);
            ImageView imageViewCircleReversed2_findby = findViewById(R.id.imageViewCircleReversed2);

            ImageView imageViewPaper2_findby = findViewById(R.id.imageViewPaper2);
            ImageView imageViewPaperReversed2_findby = findViewById(R.id.imageViewPaperReversed2);

            ImageView imageViewMagnet2 = findViewById(R.id.imageViewMagnet2);
            ImageView imageViewLaser2 = findViewById(R.id.imageViewLaser2);

            RadioButton radioButton4_find = findViewById(R.id.radioButton4);
            RadioButton radioButton3_find = findViewById(R.id.radioButton3);
            RadioButton radioButton1_find = findViewById(R.id.radioButton1);
            RadioButton radioButton2_find = findViewById(R.id.radioButton2);


            if (radioButton4_find.isChecked()) {
                imageViewArrowLeft2_findby.setVisibility(View.VISIBLE);

                if (imageViewCircle.getVisibility()==View.VISIBLE)  imageViewCircle2_findby.setVisibility(View.VISIBLE);
                else if (imageViewCircleReversed.getVisibility()==View.VISIBLE) imageViewCircleReversed2_findby.setVisibility(View.VISIBLE);

                if (imageViewPaper.getVisibility()==View.VISIBLE) imageViewPaper2_findby.setVisibility(View.VISIBLE);
                else if (imageViewPaperReversed.getVisibility()==View.VISIBLE) imageViewPaperReversed2_findby.setVisibility(View.VISIBLE);

                imageViewMagnet2.setVisibility(View.VISIBLE);
                imageViewLaser2.setVisibility(View.VISIBLE);

                if (imageViewArrowLeft.getScaleX() < 0.0) imageViewArrowLeft.setScaleX(-1.4f);
                else imageViewArrowLeft.setScaleX(1.4f);

                imageViewArrowLeft.setScaleY(1.4f);
                imageViewCircle.setScaleX(1.4f);
                imageViewCircle.setScaleY(1.4f);
                imageViewCircleReversed.setScaleX(1.4f);
                imageViewCircleReversed.setScaleY(1.4f);
                imageViewPaper.setScaleX(1.4f);
                imageViewPaper.setScaleY(1.4f);
                imageViewPaperReversed.setScaleX(1.4f);
                imageViewPaperReversed.setScaleY(1.4f);

                imageViewMagnet.setScaleX(1.4f);
                imageViewMagnet.setScaleY(1.4f);
                imageViewLaser.setScaleX(1.4f);
                imageViewLaser.setScaleY(1.4f);
            }

            else if (radioButton3_find.isChecked() || radioButton1_find.isChecked() || radioButton2_find.isChecked() || ActivityBTLEServicesViBMods.LARGE_NAME.equals("ViB-2")){
                // Same fallback as in onCreate: with no launch button checked outside ViB-2,
                // nothing is changed.
                imageViewArrowLeft2_findby.setVisibility(View.GONE);

                imageViewCircle2_findby.setVisibility(View.GONE);
                imageViewCircleReversed2_findby.setVisibility(View.GONE);

                imageViewPaper2_findby.setVisibility(View.GONE);
                imageViewPaperReversed2_findby.setVisibility(View.GONE);

                imageViewMagnet2.setVisibility(View.GONE);
                imageViewLaser2.setVisibility(View.GONE);

                if (imageViewArrowLeft.getScaleX() < 0.0) imageViewArrowLeft.setScaleX(-1.1f);
                else imageViewArrowLeft.setScaleX(1.1f);

                imageViewArrowLeft.setScaleY(1.1f);
                imageViewCircle.setScaleX(1.1f);
                imageViewCircle.setScaleY(1.1f);
                imageViewCircleReversed.setScaleX(1.1f);
                imageViewCircleReversed.setScaleY(1.1f);
                imageViewPaper.setScaleX(1.1f);
                imageViewPaper.setScaleY(1.1f);
                imageViewPaperReversed.setScaleX(1.1f);
                imageViewPaperReversed.setScaleY(1.1f);
                imageViewMagnet.setScaleX(1.1f);
                imageViewMagnet.setScaleY(1.1f);
                imageViewLaser.setScaleX(1.1f);
                imageViewLaser.setScaleY(1.1f);
            }
        });

        RadioGroup groupCheck3 = findViewById(R.id.group3);

        // Switching direction mirrors the base angle with findInverseAngle, negates the sensor
        // offset, swaps the normal and reversed images and stores the new sign; radioButton9 is
        // the normal direction and radioButton8 the reversed one.
        groupCheck3.setOnCheckedChangeListener((group, checkedId) -> {

            RadioButton radioButton8_find = findViewById(R.id.radioButton8);
            RadioButton radioButton9_find = findViewById(R.id.radioButton9);

            ImageView imageViewArrowLeft = findViewById(R.id.imageViewArrowLeft);
            final ImageView imageViewCircle = findViewById(R.id.imageViewCircle);
            final ImageView imageViewCircleReversed = findViewById(R.id.imageViewCircleReversed);
            final ImageView imageViewPaper = findViewById(R.id.imageViewPaper);
            final ImageView imageViewPaperReversed = findViewById(R.id.imageViewPaperReversed);
            final ImageView imageViewMagnet = findViewById(R.id.imageViewMagnet);
            final ImageView imageViewLaser = findViewById(R.id.imageViewLaser);

            ImageView imageViewArrowLeft2_findby = findViewById(R.id.imageViewArrowLeft2);

            ImageView imageViewCircle2_findby = findViewById(R.id.imageViewCircle2);
            ImageView imageViewCircleReversed2_findby = findViewById(R.id.imageViewCircleReversed2);

            ImageView imageViewPaper2_findby = findViewById(R.id.imageViewPaper2);
            ImageView imageViewPaperReversed2_findby = findViewById(R.id.imageViewPaperReversed2);

            ImageView imageViewMagnet2_findby = findViewById(R.id.imageViewMagnet2);
            ImageView imageViewLaser2_findby = findViewById(R.id.imageViewLaser2);

            // The main circle and paper go back to their normal images in every launch mode.
            if (radioButton9_find.isChecked()) {
                imageViewCircle.setVisibility(View.VISIBLE);
                imageViewCircleReversed.setVisibility(View.INVISIBLE);

                imageViewPaper.setVisibility(View.VISIBLE);
                imageViewPaperReversed.setVisibility(View.INVISIBLE);


                RadioButton radioButton4_find = findViewById(R.id.radioButton4);
                RadioButton radioButton3_find = findViewById(R.id.radioButton3);
                RadioButton radioButton1_find = findViewById(R.id.radioButton1);
                RadioButton radioButton2_find = findViewById(R.id.radioButton2);

                if (radioButton4_find.isChecked()) {
                    Log.d("My", String.valueOf(imageViewMagnet.getRotation()));

                    // A positive scaleX shows the arrow unmirrored; in launch mode radioButton4
                    // the copy's arrow, circle and paper follow it.
                    imageViewArrowLeft.setScaleX(1.4f);
                    imageViewArrowLeft2_findby.setScaleX(1.4f);

                    imageViewCircle2_findby.setVisibility(View.VISIBLE);
                    imageViewCircleReversed2_findby.setVisibility(View.INVISIBLE);

                    imageViewPaper2_findby.setVisibility(View.VISIBLE);
                    imageViewPaperReversed2_findby.setVisibility(View.INVISIBLE);
                }

                else if (radioButton3_find.isChecked() || radioButton1_find.isChecked() || radioButton2_find.isChecked() || ActivityBTLEServicesViBMods.LARGE_NAME.equals("ViB-2")){
                    Log.d("My", String.valueOf(imageViewMagnet.getRotation()));
                    imageViewArrowLeft.setScaleX(1.1f);
                }

                // The base is read back from the paper image, which holds the value of magnet[0]
                // after each rotation update in this activity. Example: reversed with base 150 and
                // offset −20, switching to normal gives base 30 and offset 20, so the magnet image
                // turns to 50.
                double newAngle = findInverseAngle(imageViewPaper.getRotation());
                System.out.println("Новый угол: " + newAngle);

                // Negating keeps the offset equal to the direction sign times the sensor angle,
                // the form the sensor seek bar writes.
                magnet[1] *=-1;

                imageViewMagnet.setRotation((float) (newAngle + magnet[1]));

                imageViewCircle.setRotation((float) newAngle);
                imageViewCircleReversed.setRotation((float) newAngle);
                imageViewPaper.setRotation((float) newAngle);
                imageViewPaperReversed.setRotation((float) newAngle);
                imageViewLaser.setRotation((float) newAngle);

                imageViewMagnet2_findby.setRotation((float) (newAngle+magnet[1]));
                imageViewCircle2_findby.setRotation((float) newAngle);
                imageViewCircleReversed2_findby.setRotation((float) newAngle);
                imageViewPaper2_findby.setRotation((float) newAngle);
                imageViewPaperReversed2_findby.setRotation((float) newAngle);
                imageViewLaser2_findby.setRotation((float) newAngle);

                // The sign and base are stored after the images are turned, so the next seek bar
                // move works from the new direction; the offset was already updated above.
                multiplierDirection[0] = 1;
                magnet[0]=(float) newAngle;
            }

            else if (radioButton8_find.isChecked()){

                // This branch mirrors magnet[0] directly instead of reading the base back from the
                // paper image.
                RadioButton radioButton4_find = findViewById(R.id.radioButton4);
                RadioButton radioButton3_find = findViewById(R.id.radioButton3);
                RadioButton radioButton1_find = findViewById(R.id.radioButton1);
                RadioButton radioButton2_find = findViewById(R.id.radioButton2);

                if (radioButton4_find.isChecked()) {
                    Log.d("My", String.valueOf(imageViewMagnet.getRotation()));

                    // A negative scaleX draws the arrow mirrored; in launch mode radioButton4 the
                    // copy's circle and paper switch to their reversed images too.
                    imageViewArrowLeft.setScaleX(-1.4f);
                    imageViewArrowLeft2_findby.setScaleX(-1.4f);

                    imageViewCircle2_findby.setVisibility(View.INVISIBLE);
                    imageViewCircleReversed2_findby.setVisibility(View.VISIBLE);

                    imageViewPaper2_findby.setVisibility(View.INVISIBLE);
                    imageViewPaperReversed2_findby.setVisibility(View.VISIBLE);
                }

                else if (radioButton3_find.isChecked() || radioButton1_find.isChecked() || radioButton2_find.isChecked() || ActivityBTLEServicesViBMods.LARGE_NAME.equals("ViB-2")){
                    Log.d("My", String.valueOf(imageViewMagnet.getRotation()));
                    imageViewArrowLeft.setScaleX(-1.1f);
                }

                // The main circle and paper switch to their reversed images in every launch mode.
                imageViewCircle.setVisibility(View.INVISIBLE);
                imageViewCircleReversed.setVisibility(View.VISIBLE);

                imageViewPaper.setVisibility(View.INVISIBLE);
                imageViewPaperReversed.setVisibility(View.VISIBLE);

                // Example: base 30 with offset 20 becomes base 150 with offset −20, so the magnet
                // image turns to 130.
                double newAngle = findInverseAngle(magnet[0]);
                System.out.println("Новый угол: " + newAngle);

                magnet[1] *=-1;

                imageViewMagnet.setRotation((float) (newAngle+magnet[1]));

                imageViewCircle.setRotation((float) newAngle);
                imageViewCircleReversed.setRotation((float) newAngle);
                imageViewPaper.setRotation((float) newAngle);
                imageViewPaperReversed.setRotation((float) newAngle);
                imageViewLaser.setRotation((float) newAngle);

                imageViewMagnet2_findby.setRotation((float) (newAngle+magnet[1]));
                imageViewCircle2_findby.setRotation((float) newAngle);
                imageViewCircleReversed2_findby.setRotation((float) newAngle);
                imageViewPaper2_findby.setRotation((float) newAngle);
                imageViewPaperReversed2_findby.setRotation((float) newAngle);
                imageViewLaser2_findby.setRotation((float) newAngle);

                multiplierDirection[0] = -1;
                magnet[0]=(float) newAngle;
            }
        }

        );

        // The marker seek bar moves in 10-degree steps and sets only the base angle; the sensor
        // offset in magnet[1] is kept.
        final SeekBar seekBarMarker = findViewById(R.id.seekBarMarker);
        seekBarMarker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("My", "PROGRESS  CHANGED");

                // Example: progress 4 gives 40°; in the reversed direction the base becomes 140,
                // and with offset −20 the magnet image turns to 120.
                int progress_1_angle = progress*10;
                Log.d("My", "Progress * 10 = " + (progress_1_angle));
                Log.d("My", "After reverse = " + findInverseAngle(progress_1_angle));

                TextView tv = findViewById(R.id.textView10);
                // The label, not the seek bar, is what onsave_setting_clicked saves as Mass_2, so
                // it has to be updated on each change.
                tv.setText(progress_1_angle+"°");

                final ImageView imageViewPaper = findViewById(R.id.imageViewPaper);
                final ImageView imageViewPaperReversed = findViewById(R.id.imageViewPaperReversed);
                final ImageView imageViewLaser = findViewById(R.id.imageViewLaser);
                final ImageView imageViewCircle = findViewById(R.id.imageViewCircle);
                final ImageView imageViewCircleReversed = findViewById(R.id.imageViewCircleReversed);
                final ImageView imageViewMagnet = findViewById(R.id.imageViewMagnet);

                ImageView imageViewPaper2 = findViewById(R.id.imageViewPaper2);
                ImageView imageViewPaperReversed2 = findViewById(R.id.imageViewPaperReversed2);
                ImageView imageViewLaser2 = findViewById(R.id.imageViewLaser2);
                ImageView imageViewCircle2 = findViewById(R.id.imageViewCircle2);
                ImageView imageViewCircleReversed2 = findViewById(R.id.imageViewCircleReversed2);
                ImageView imageViewMagnet2 = findViewById(R.id.imageViewMagnet2);

                // In the reversed direction the slider value is mirrored the same way onCreate and
                // the direction switch do it, so all three paths give the same base for the same
                // marker angle.
                if (multiplierDirection[0] == 1) magnet[0] = progress_1_angle;
                else magnet[0] = findInverseAngle(progress_1_angle);

                imageViewMagnet.setRotation(magnet[0]+magnet[1]);
                imageViewLaser.setRotation(magnet[0]);
                imageViewPaper.setRotation(magnet[0]);
                imageViewPaperReversed.setRotation(magnet[0]);
                imageViewCircle.setRotation(magnet[0]);
                imageViewCircleReversed.setRotation(magnet[0]);

                imageViewMagnet2.setRotation(magnet[0]+magnet[1]);
                imageViewLaser2.setRotation(magnet[0]);
                imageViewPaper2.setRotation(magnet[0]);
                imageViewPaperReversed2.setRotation(magnet[0]);
                imageViewCircle2.setRotation(magnet[0]);
                imageViewCircleReversed2.setRotation(magnet[0]);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The sensor seek bar changes only the offset, so it turns only the magnet image and its
        // copy.
        final SeekBar seekBarSensor = findViewById(R.id.seekBarSensor);
        seekBarSensor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("My", "PROGRESS  CHANGED");

                TextView tv = findViewById(R.id.textView11);
                int progress_1_angle = progress*10;
                // This label is what onsave_setting_clicked saves as Angle_2.
                tv.setText(progress_1_angle +"°");

                final ImageView imageViewMagnet = findViewById(R.id.imageViewMagnet);

                ImageView imageViewMagnet2 = findViewById(R.id.imageViewMagnet2);

                Log.d("My", "Magnet get rotation = " + imageViewMagnet.getRotation());
                Log.d("My", "Progress = " +(progress_1_angle));

                // The sensor angle is stored with the direction's sign, as onCreate and the
                // direction buttons keep it, and is always added.
                magnet[1] = multiplierDirection[0] * progress_1_angle;

                if (multiplierDirection[0] == 1) {
                    imageViewMagnet.setRotation(magnet[0] + magnet[1]);
                    imageViewMagnet2.setRotation(magnet[0] + magnet[1]);
                }
                else {
                    imageViewMagnet.setRotation(magnet[0] + magnet[1]);
                    imageViewMagnet2.setRotation(magnet[0] + magnet[1]);
                }

                Log.d("My", "magnet[1] = " + magnet[1]);
                Log.d("My", "magnet[0] = " + magnet[0]);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Restores a reversed direction read from the database, since group3 was checked before
        // its listener existed and that listener's image swap never ran. The angles were already
        // mirrored when the row was read, so only the arrow mirroring and the image orientation
        // are set here.
        if (radioButton8.isChecked()){

            RadioButton radioButton4_find = findViewById(R.id.radioButton4);
            RadioButton radioButton3_find = findViewById(R.id.radioButton3);
            RadioButton radioButton1_find = findViewById(R.id.radioButton1);
            RadioButton radioButton2_find = findViewById(R.id.radioButton2);

            ImageView imageViewArrowLeft = findViewById(R.id.imageViewArrowLeft);
            final ImageView imageViewCircle = findViewById(R.id.imageViewCircle);
            final ImageView imageViewCircleReversed = findViewById(R.id.imageViewCircleReversed);
            final ImageView imageViewPaper = findViewById(R.id.imageViewPaper);
            final ImageView imageViewPaperReversed = findViewById(R.id.imageViewPaperReversed);
            final ImageView imageViewMagnet = findViewById(R.id.imageViewMagnet);

            ImageView imageViewCircle2 = findViewById(R.id.imageViewCircle2);
            ImageView imageViewCircleReversed2 = findViewById(R.id.imageViewCircleReversed2);
            ImageView imageViewPaper2 = findViewById(R.id.imageViewPaper2);
            ImageView imageViewPaperReversed2 = findViewById(R.id.imageViewPaperReversed2);

            ImageView imageViewArrowLeft2 = findViewById(R.id.imageViewArrowLeft2);

            // Launch mode radioButton4 keeps the 1.4 arrow size and also reverses the second copy;
            // the other modes change only the main images and the 1.1 arrow.
            if (radioButton4_find.isChecked()) {
                Log.d("My", String.valueOf(imageViewMagnet.getRotation()));

                imageViewArrowLeft.setScaleX(-1.4f);
                imageViewArrowLeft2.setScaleX(-1.4f);

                imageViewCircle.setVisibility(View.INVISIBLE);
                imageViewCircleReversed.setVisibility(View.VISIBLE);

                imageViewPaper.setVisibility(View.INVISIBLE);
                imageViewPaperReversed.setVisibility(View.VISIBLE);


                imageViewCircle2.setVisibility(View.INVISIBLE);
                imageViewCircleReversed2.setVisibility(View.VISIBLE);

                imageViewPaper2.setVisibility(View.INVISIBLE);
                imageViewPaperReversed2.setVisibility(View.VISIBLE);
            }

            else if (radioButton3_find.isChecked() || radioButton1_find.isChecked() || radioButton2_find.isChecked() || ActivityBTLEServicesViBMods.LARGE_NAME.equals("ViB-2")){
                Log.d("My", String.valueOf(imageViewMagnet.getRotation()));
                imageViewArrowLeft.setScaleX(-1.1f);

                imageViewCircle.setVisibility(View.INVISIBLE);
                imageViewCircleReversed.setVisibility(View.VISIBLE);

                imageViewPaper.setVisibility(View.INVISIBLE);
                imageViewPaperReversed.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen counts as unsaved again, so the back button asks for
        // confirmation until the next save.
        saved=false;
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
     * Writes the current choices into the row with _id 20, rebuilds the shared dataSetting list
     * and then closes the screen with RESULT_OK. try-with-resources closes the database and then
     * its helper even if a step throws; any exception is ignored and the screen still closes.
     */
    public void onsave_setting_clicked(View view) {
        try (DBHelperLaunches databaseSettingWrite = new DBHelperLaunches(this);
             SQLiteDatabase db = databaseSettingWrite.getWritableDatabase()) {
            ContentValues contentValues = new ContentValues();
            RadioButton radioButton2_save = findViewById(R.id.radioButton2);
            RadioButton radioButton1_save = findViewById(R.id.radioButton1);
            RadioButton radioButton3_save = findViewById(R.id.radioButton3);
            RadioButton radioButton4_save = findViewById(R.id.radioButton4);

            RadioButton radioButton5_save = findViewById(R.id.radioButton5);
            RadioButton radioButton6_save = findViewById(R.id.radioButton6);

            RadioButton radioButton8_save = findViewById(R.id.radioButton8);
            RadioButton radioButton9_save = findViewById(R.id.radioButton9);

            final TextView textView10_save = findViewById(R.id.textView10);
            final TextView textView11_save = findViewById(R.id.textView11);

            // The list is cleared first so it holds only this save's values. Its order is Launch,
            // F, Angle_1, Angle_2, Mass_1, Mass_2 and then four zeros, ten entries when every
            // group has a selection, which differs from the column order used when reading.
            ActivityBTLEServicesViBBalancing.dataSetting.clear();


            // If a group has no checked button, its column is left out of the update and its list
            // entry is skipped, so later entries move up one place.
            if (radioButton2_save.isChecked()) {
                contentValues.put("Launch", "0");
                ActivityBTLEServicesViBBalancing.dataSetting.add("0");
            } else if (radioButton3_save.isChecked()) {
                contentValues.put("Launch", "1");
                ActivityBTLEServicesViBBalancing.dataSetting.add("1");
            } else if (radioButton4_save.isChecked()) {
                contentValues.put("Launch", "2");
                ActivityBTLEServicesViBBalancing.dataSetting.add("2");
            } else if (radioButton1_save.isChecked()) {
                contentValues.put("Launch", "3");
                ActivityBTLEServicesViBBalancing.dataSetting.add("3");
            }

            // F is written as 0 on every save.
            contentValues.put("F","0");
            ActivityBTLEServicesViBBalancing.dataSetting.add("0");

            if (radioButton8_save.isChecked()) {
                contentValues.put("Angle_1", "0");
                ActivityBTLEServicesViBBalancing.dataSetting.add("0");
            }
            else if (radioButton9_save.isChecked()) {
                contentValues.put("Angle_1", "1");
                ActivityBTLEServicesViBBalancing.dataSetting.add("1");
            }

            // The label text is stored as shown, degree sign included, for example "40°"; onCreate
            // strips the sign again when reading.
            contentValues.put("Angle_2", String.valueOf(textView11_save.getText()));
            ActivityBTLEServicesViBBalancing.dataSetting.add(String.valueOf(textView11_save.getText()));

            if (radioButton5_save.isChecked()) {
                contentValues.put("Mass_1", "0");
                ActivityBTLEServicesViBBalancing.dataSetting.add("0");
            }
            else if (radioButton6_save.isChecked()) {
                contentValues.put("Mass_1", "1");
                ActivityBTLEServicesViBBalancing.dataSetting.add("1");
            }

            contentValues.put("Mass_2",String.valueOf(textView10_save.getText()));
            ActivityBTLEServicesViBBalancing.dataSetting.add(String.valueOf(textView10_save.getText()));
            ActivityBTLEServicesViBBalancing.dataSetting.add("0");
            ActivityBTLEServicesViBBalancing.dataSetting.add("0");
            ActivityBTLEServicesViBBalancing.dataSetting.add("0");
            ActivityBTLEServicesViBBalancing.dataSetting.add("0");

            // update changes only an existing row; when row 20 is missing updCount is 0 and
            // nothing is written, while dataSetting has been filled anyway.
            int updCount = db.update("data_of_launches", contentValues, "_id = ?", new String[]{String.valueOf(20)});

            if (updCount > 0) {
                Log.d("My", "Updated");
            } else {
                Log.d("My", "Not updated");
            }
        } catch (Exception ignored) {
        }

        // These run after the try block, so the flag is set and the screen closes with RESULT_OK
        // even when the write failed.
        saved = true;
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * After confirmation the screen returns to launch mode radioButton2, radioButton6, direction
     * radioButton9 and both angles at 0°. The changes go through the listeners registered in
     * onCreate, so the images redraw, but nothing is stored until the save button is pressed.
     */
    public void onreroll_setting_clicked(View view) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Возвратить настройки к исходным?")
                .setMessage("Вы уверены?")
                .setPositiveButton("ОК", (dialog_cl, which) -> {
                    RadioGroup group1_reroll = findViewById(R.id.group1);
                    RadioGroup group2_reroll = findViewById(R.id.group2);
                    RadioGroup group3_reroll = findViewById(R.id.group3);

                    RadioButton radioButton2_reroll = findViewById(R.id.radioButton2);
                    RadioButton radioButton6_reroll = findViewById(R.id.radioButton6);
                    RadioButton radioButton9_reroll = findViewById(R.id.radioButton9);

                    TextView textView10_reroll = findViewById(R.id.textView10);
                    TextView textView11_reroll = findViewById(R.id.textView11);


                    // Checking radioButton9 before zeroing the seek bars lets the direction
                    // listener reset the sign to 1 first, so any progress callbacks that follow
                    // set a base of 0 rather than its mirror 180.
                    group1_reroll.check(radioButton2_reroll.getId());
                    group2_reroll.check(radioButton6_reroll.getId());
                    group3_reroll.check(radioButton9_reroll.getId());

                    textView10_reroll.setText("0°");
                    textView11_reroll.setText("0°");

                    final SeekBar seekBarMarker = findViewById(R.id.seekBarMarker);
                    final SeekBar seekBarSensor = findViewById(R.id.seekBarSensor);

                    seekBarMarker.setProgress(0);
                    seekBarSensor.setProgress(0);

                })
                .setNegativeButton("Отмена", null)
                .show();
        // getButton returns the buttons only once show() has built the dialog, so the colours are
        // set after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }

    /**
     * Without a save since the last resume a confirmation dialog comes first; both paths end with
     * RESULT_OK and an empty Intent, so the caller cannot tell them apart by result code.
     */
    public void onbutton_back_settingsClicked(View view) {
        if (!saved) {
            new AlertDialog.Builder(this)
                    .setTitle("Выйти без сохранения?")
                    .setMessage("Вы уверены?")
                    .setPositiveButton("ОК", (DialogInterface dialog, int which) -> {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
        } else {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
