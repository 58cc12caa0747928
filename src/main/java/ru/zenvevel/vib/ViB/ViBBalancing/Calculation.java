package ru.zenvevel.vib.ViB.ViBBalancing;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Расчёт корректирующих масс по сохранённым пускам (открывается с экрана балансировки).
 */
public class Calculation extends AppCompatActivity {
}
