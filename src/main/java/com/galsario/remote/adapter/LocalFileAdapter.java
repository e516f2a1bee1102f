/*
 * Shows a list of files and folders with size, date and icon, and lets the user tick files for
 * selection. Each bind reads a FileItem and its FileInfo entry and decides what to show from three
 * facts: whether the entry is a folder or link, whether it is a storage root, and whether it is on
 * this phone. The row, checkbox and more button all report to one click listener. Checkbox changes
 * update the item and go to the selection listener, which also receives the whole list on every
 * bind. sortFiles orders the list in place with the current comparator.
 */
package com.galsario.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.filelist.FileItem;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.utils.FileSizeFormatter;
import com.galsario.remote.utils.FileSortComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileAdapter extends RecyclerView.Adapter<FileViewHolder> implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger("ST-FileTransfer");
    private Context context;
    private LayoutInflater inflater;
    private boolean selectionEnabled = false;
    private ArrayList<FileItem> files;
    /**
     * Must be set before the first bind, because every bind calls it without a null check.
     */
    private OnFileSelectionListener selectionListener;
    private OnItemClickListener itemClickListener;
    private FileSortComparator comparator;

    public LocalFileAdapter(Context context, ArrayList<FileItem> files) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.files = files;
        comparator = new FileSortComparator();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = inflater.inflate(R.layout.fragment_main_local_file_item, viewGroup, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FileViewHolder viewHolder, final int i) {
        // Cleared first so that setChecked below does not fire the listener left from a recycled
        // row's earlier item.
        viewHolder.selectBox.setOnCheckedChangeListener(null);

        FileItem item = files.get(i);
        FileInfo file = item.getEntry();

        final boolean isRoot = file.isRoot();
        final boolean isThisPhone = FileInfo.FileLocation.LOCAL == file.getLocation() ;
        final boolean islinkOrFolder = item.isLinkOrDirectory();

        if (islinkOrFolder) {
            // For folders and links the item count is shown only for non-root entries on this
            // phone; elsewhere the text is still set but hidden.
            viewHolder.sizeView.setVisibility((isThisPhone && !isRoot)? View.VISIBLE : View.GONE);
            viewHolder.sizeView.setText(FileSizeFormatter.formatItemCount(context, file));
        } else {
            String fileSizeFormatted;
            fileSizeFormatted = FileSizeFormatter.formatSize(context, file.getSize());
            viewHolder.sizeView.setText(fileSizeFormatted);
            viewHolder.sizeView.setVisibility(View.VISIBLE);
        }

        String fileDate;
        fileDate = FileSizeFormatter.formatDate(file.getModifiedTime());
        viewHolder.dateView.setText(fileDate);

        // The row, more button and checkbox all carry the FileItem as their tag, so the shared
        // onClick handler can tell which item was hit from the view alone.
        viewHolder.itemView.setTag(item);
        viewHolder.moreButton.setTag(item);
        viewHolder.fileImage.setImageResource(islinkOrFolder? R.drawable.ic_folder_local_icon : R.drawable.ic_file_icon);
        String fileName;
        // Storage roots on this phone get a localized label by storage type; any other storage
        // type, and every root not on this phone, keeps its own name.
        if (file.isRoot() && isThisPhone) {
            switch (file.getStorageType()) {
                case SDCARD:
                    fileName  = context.getResources().getString(R.string.removable_storage);
                    break;
                case INTERNAL:
                    fileName  = context.getResources().getString(R.string.internal_storage);
                    break;
                default:
                    fileName = file.getName();
                    break;
            }
        } else {
            fileName = file.getName();
        }
        viewHolder.nameView.setText(fileName);
        // Checkboxes appear only in selection mode and only for files; a hidden box is also
        // disabled.
        viewHolder.selectBox.setVisibility((isSelectionEnabled() && !islinkOrFolder)? View.VISIBLE : View.GONE);
        viewHolder.selectBox.setEnabled((viewHolder.selectBox.getVisibility() == View.VISIBLE));
        viewHolder.selectBox.setOnClickListener(this);
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.moreButton.setOnClickListener(this);
        // The more button shows only outside selection mode and never on a root.
        viewHolder.moreButton.setVisibility((!isSelectionEnabled() && !isRoot)? View.VISIBLE : View.GONE);
        viewHolder.dateView.setVisibility(!isRoot? View.VISIBLE : View.GONE);
        viewHolder.selectBox.setTag(item);
        // Folders and links always show unchecked, whatever their selected flag holds.
        viewHolder.selectBox.setChecked((!islinkOrFolder) && item.isSelected());
        // Set after setChecked, so only later changes reach the listener; the item is read from
        // the view's tag at change time rather than captured from this bind.
        viewHolder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                FileItem changedItem = (FileItem) view.getTag();
                changedItem.setSelected(isChecked);
                selectionListener.onFileCheckedChanged(changedItem, isChecked);
                selectionListener.onFilesChanged(files);
            }
        });
        // Reports the full list on every bind, so the listener hears from it each time a row is
        // drawn, not only when a box changes.
        selectionListener.onFilesChanged(files);
    }

    @Override
    public int getItemCount() {
        return (files == null)? 0 : files.size();
    }

    public void setComparator(FileSortComparator comparator) {
        this.comparator = comparator;
    }

    private FileSortComparator getComparator() {
        return this.comparator;
    }

    /**
     * Sorts the list passed to the constructor in place, so whoever shares that list sees the new
     * order, then redraws every row.
     */
    public void sortFiles() {
        Collections.sort(files, getComparator());
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        itemClickListener.onItemClick(v);
    }

    public void setSelectionListener(OnFileSelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Takes effect only on the next bind; rows must be refreshed for the checkboxes and more
     * buttons to switch.
     */
    public void setSelectionMode(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    private boolean isSelectionEnabled() {
        return this.selectionEnabled;
    }

    /**
     * Changes only the flags, including those of folders, whose boxes stay unchecked; no notify is
     * issued and no selection callback fires here.
     */
    public void selectAll(boolean isChecked) {
        if (files != null) {
            for (FileItem item : files) {
                item.setSelected(isChecked);
            }
        }
    }

    public interface OnFileSelectionListener {
        void onFileCheckedChanged(FileItem item, boolean isChecked);
        void onFilesChanged(ArrayList<FileItem> files);
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }
}
