/*
 * Shows the event history of one session in a RecyclerView, one row per event, each with a date
 * header, a bracketed time and a localized description. The list comes from the SessionEventStore
 * singleton, keyed by session uuid and session type. It is read once in the constructor and again
 * on each reloadEvents call. Binding turns each event's type and action, and for file events its
 * direction or operation, into a string resource, filling in file names, sizes or item names. A
 * date header is shown only where the day differs from the previous row, so rows read as
 * day-grouped sections.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.history.FileSessionEvent;
import com.galsario.remote.session.history.SessionEvent;
import com.galsario.remote.session.history.SessionEventStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SessionEventAdapter extends RecyclerView.Adapter<SessionEventAdapter.EventViewHolder> {
    private LayoutInflater inflater;
    private Context context;

    private String sessionUuid;
    private Session.SESSION_TYPE sessionType;
    /**
     * May be null, which getItemCount reports as zero rows; rows index it directly by adapter
     * position.
     */
    private List<SessionEvent> events;

    /**
     * Events are read at once, so the adapter shows the stored history as soon as it is attached.
     */
    public SessionEventAdapter(Context context, final String sessionUuid, final Session.SESSION_TYPE sessionType) {
        this.inflater     = LayoutInflater.from(context);
        this.context      = context;

        this.sessionUuid  = sessionUuid;
        this.sessionType = sessionType;

        SessionEventStore store = SessionEventStore.getInstance();
        this.events       = store.getEvents(sessionUuid, sessionType);
    }

    /**
     * Re-reads the whole list and calls notifyDataSetChanged(). No per-row change is computed.
     */
    public void reloadEvents() {
        SessionEventStore store = SessionEventStore.getInstance();
        events = store.getEvents(sessionUuid, sessionType);
        notifyDataSetChanged();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newEventHolder(parent, viewType);
    }

    public EventViewHolder newEventHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so the RecyclerView, not the inflater, adds the row to
        // the parent, while the parent's layout params still apply.
        View view = inflater.inflate(R.layout.session_event_item_layout, parent, false);
        EventViewHolder holder = new EventViewHolder( view );
        return holder;
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        bindEventHolder(holder, position);
    }

    /**
     * Dates are compared as formatted strings, not raw timestamps, so events minutes apart on the
     * same calendar day share one header. Example: rows 0 and 1 on the same day and row 2 on the
     * next give a header on row 0, none on row 1 and a new one on row 2.
     */
    public void bindEventHolder(EventViewHolder holder, int position) {
        SessionEvent item = events.get(position);

        String theDate = formatDate(item.getTimestamp(), "MM/dd yyyy");
        if(position > 0)
        {
            String beforeDate = formatDate(events.get(position-1).getTimestamp(), "MM/dd yyyy");
            if( theDate.equals(beforeDate) ) {
                // Visibility is set in both branches because holders are recycled; a header hidden
                // for one row would otherwise stay hidden when the holder is reused for a row that
                // starts a new day.
                holder.dateView.setVisibility(View.GONE);
            }
            else {
                holder.dateView.setText( theDate );
                holder.dateView.setVisibility(View.VISIBLE);
            }
        }
        else {
            holder.dateView.setText(theDate);
            holder.dateView.setVisibility(View.VISIBLE);
        }

        // The time uses the 24-hour clock with hour and minute, so an event at 14:05 shows as
        // [14:05].
        holder.timeView.setText("[" + formatDate(item.getTimestamp(), "HH:mm") + "]" );

        // descView is set only for the combinations listed below; for any other combination of
        // type, direction, operation or action, this bind does not write descView.
        switch(item.getType())
        {
            // Connection events use plain strings with no format arguments, one per action,
            // including STOP.
            case SESSION_CONNECT:{
                switch(item.getAction() )
                {
                    case START:{
                        holder.descView.setText(R.string.history_file_session_start);
                        break;
                    }
                    case SUCCESS:{
                        holder.descView.setText(R.string.history_file_session_success);
                        break;
                    }
                    case CANCEL:{
                        holder.descView.setText(R.string.history_file_session_cancel);
                        break;
                    }
                    case FAILED:{
                        holder.descView.setText(R.string.history_file_session_failure);
                        break;
                    }
                    case STOP:{
                        holder.descView.setText(R.string.history_file_session_stop);
                        break;
                    }
                }
                break;
            }
            case FILE_FTC:{
                // FILE_FTC and FILE_OPERATION events are cast to FileSessionEvent, so the store
                // must supply that subclass for these types or the cast throws ClassCastException.
                FileSessionEvent file_item = (FileSessionEvent)item;
                switch(file_item.getDirection() )
                {
                    case FILE_UPLOAD:
                    {
                        switch( item.getAction() ) {
                            case START: {
                                // Start messages pass both file name and file size as format
                                // arguments; success, cancel and failure messages pass only the
                                // file name.
                                holder.descView.setText(context.getString(R.string.history_file_session_upload_start, file_item.getFileName(), file_item.getFileSize()));
                                break;
                            }
                            case SUCCESS:{
                                holder.descView.setText( context.getString(R.string.history_file_session_upload_success, file_item.getFileName()));
                                break;
                            }
                            case CANCEL:{
                                holder.descView.setText( context.getString(R.string.history_file_session_upload_cancel, file_item.getFileName()));
                                break;
                            }
                            case FAILED:{
                                holder.descView.setText( context.getString(R.string.history_file_session_upload_failure, file_item.getFileName()));
                                break;
                            }
                        }
                        break;
                    }
                    case FILE_DOWN:
                    {
                        switch( item.getAction() ) {
                            case START: {
                                holder.descView.setText(context.getString(R.string.history_file_session_down_start, file_item.getFileName(), file_item.getFileSize()));
                                break;
                            }
                            case SUCCESS:{
                                holder.descView.setText( context.getString(R.string.history_file_session_down_success, file_item.getFileName()));
                                break;
                            }
                            case CANCEL:{
                                holder.descView.setText( context.getString(R.string.history_file_session_down_cancel, file_item.getFileName()));
                                break;
                            }
                            case FAILED:{
                                holder.descView.setText( context.getString(R.string.history_file_session_down_failure, file_item.getFileName()));
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case FILE_OPERATION:{
                FileSessionEvent file_item = (FileSessionEvent)item;
                // File operations cover rename, new and delete, each with start, success and
                // failure messages; only the rename start message takes a second argument, the new
                // name.
                switch( file_item.getOperation() ) {
                    case RENAME:{
                        switch( item.getAction() ) {
                            case START: {
                                holder.descView.setText(context.getString(R.string.history_file_session_rename, file_item.getItemName(), file_item.getNewName()));
                                break;
                            }
                            case SUCCESS:{
                                holder.descView.setText( context.getString(R.string.history_file_session_rename_success, file_item.getItemName()));
                                break;
                            }
                            case FAILED:{
                                holder.descView.setText( context.getString(R.string.history_file_session_rename_failure, file_item.getItemName()));
                                break;
                            }
                        }
                        break;
                    }
                    case NEW:{
                        switch( item.getAction() ) {
                            case START: {
                                holder.descView.setText(context.getString(R.string.history_file_session_new, file_item.getItemName()));
                                break;
                            }
                            case SUCCESS:{
                                holder.descView.setText( context.getString(R.string.history_file_session_new_success, file_item.getItemName()));
                                break;
                            }
                            case FAILED:{
                                holder.descView.setText( context.getString(R.string.history_file_session_new_failure, file_item.getItemName()));
                                break;
                            }
                        }
                        break;
                    }
                    case DELETE:{
                        switch( item.getAction() ) {
                            case START: {
                                holder.descView.setText(context.getString(R.string.history_file_session_delete, file_item.getItemName()));
                                break;
                            }
                            case SUCCESS:{
                                holder.descView.setText( context.getString(R.string.history_file_session_delete_success, file_item.getItemName()));
                                break;
                            }
                            case FAILED:{
                                holder.descView.setText( context.getString(R.string.history_file_session_delete_failure, file_item.getItemName()));
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return ( events == null ) ? (0) : (events.size());
    }

    /**
     * Looks up the three text views once per holder, so each bind only sets text and visibility.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public  TextView  dateView;
        public  TextView  timeView;
        public  TextView  descView;

        public EventViewHolder(View v) {
            super(v);
            dateView = (TextView) v.findViewById(R.id.title);
            timeView = (TextView) v.findViewById(R.id.time);
            descView = (TextView) v.findViewById(R.id.desc);
        }
    }

    /**
     * Formats with the default locale and time zone, so the same timestamp can fall on a different
     * day under different device settings, which also moves the date headers. A new
     * SimpleDateFormat is built on each call, so no formatter instance is shared.
     */
    private static String formatDate(final long timestamp, final String format) {
        Date date=new Date(timestamp);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
        return dateFormatter.format(date);
    }
}
