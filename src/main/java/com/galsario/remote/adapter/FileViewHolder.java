/*
 * Holds the views of one file row in a RecyclerView, looking each one up once when the holder is
 * built so that binding code can set them directly through the package-visible fields.
 */
package com.galsario.remote.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;

public class FileViewHolder extends RecyclerView.ViewHolder
{
    ImageView    fileImage;
    TextView     nameView;
    ImageView    moreButton;
    CheckBox     selectBox;
    TextView     sizeView;
    TextView     dateView;

    FileViewHolder(View root)
    {
        super(root);
        bindViews();
    }

    /**
     * Each lookup runs against itemView, which the superclass constructor has already set from
     * root, so this call has to come after super(root).
     */
    private void bindViews()
    {
        fileImage = (ImageView) itemView.findViewById(R.id.file_image);
        nameView = (TextView) itemView.findViewById(R.id.file_name);
        selectBox = (CheckBox) itemView.findViewById(R.id.item_select);
        moreButton = (ImageView) itemView.findViewById(R.id.file_action_more);
        sizeView = (TextView) itemView.findViewById(R.id.file_size);
        dateView = (TextView) itemView.findViewById(R.id.file_date);
    }
}
