/*
 * Holds the views of one device row, each looked up by id once when the holder is created so
 * binding can set them without searching again. MyAdapter's onBindViewHolder writes name, RSSI,
 * address and advert text, the picture and the colour view's visibility through these fields. The
 * click listener is set on itemView, which the base class keeps.
 */
package ru.zenvevel.vib.devicesActivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenvevel.vib.R;

public class MyViewHolder extends RecyclerView.ViewHolder{

    RelativeLayout block_global;
    ConstraintLayout block;
    TextView tv_name, tv_rssi, tv_advert, tv_macaddr, text_view_color;
    ImageView imageView2;

    public MyViewHolder(@NonNull View itemView) {
        super(itemView);

        block_global = itemView.findViewById(R.id.block_global);
        block = itemView.findViewById(R.id.block);
        tv_name = itemView.findViewById(R.id.tv_name);
        tv_rssi = itemView.findViewById(R.id.tv_rssi);
        tv_advert = itemView.findViewById(R.id.tv_advert);
        tv_macaddr = itemView.findViewById(R.id.tv_macaddr);
        text_view_color = itemView.findViewById(R.id.text_view_color);
        imageView2 = itemView.findViewById(R.id.imageView2);
    }

}
