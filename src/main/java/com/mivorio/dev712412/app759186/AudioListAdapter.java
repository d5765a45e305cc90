/*
 * Rows are bound on demand from the current Playlist. getItemCount and getItem read the list
 * directly, so the adapter keeps no copy, and swapping lists has to go through setPlaylist. Each
 * TrackViewHolder registers itself as its row's click and context-menu listener and passes the
 * row's adapter position on to the listeners given to the constructor.
 */
package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each. A tap on a row goes to the ItemClickListener,
 * a long press opens a context menu the ContextMenuListener fills. The list's current track is
 * marked, and so is a track the screens' audio cache (audio_cache.dat) holds.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    /**
     * This is the row layout resource. It may lack the description, current or cached views, and
     * binding then skips whichever are missing.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ContextMenuListener contextMenuListener,
                            ItemClickListener itemClickListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position)
    {
        // Any position outside the list, and any position while no playlist is set, gives null
        // instead of throwing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since no finer change set can be worked out for a whole new list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        String title = item.title;
        // A track with no title shows its uri: title "" and uri "a.mp3" display "a.mp3"; a null
        // title falls back the same way.
        holder.titleView.setText(title != null && title.length() > 0 ? title : item.uri);
        if (holder.descriptionView != null) {
            String description = item.description;
            holder.descriptionView.setText(description);
            // GONE is used rather than INVISIBLE so an empty or null description leaves no blank
            // line in the row.
            holder.descriptionView.setVisibility(
                    description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.currentMark != null) {
            // INVISIBLE keeps the mark's space, so current and other rows stay aligned.
            holder.currentMark.setVisibility(
                    playlist.getCurrentIndex() == position ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.cachedMark != null) {
            // The cache is looked up on every bind, so the mark shows the cache as it was when the
            // row was last bound. No registered cache means no mark.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            holder.cachedMark.setVisibility(cache != null && cache.isCached(item.uri) ? View.VISIBLE : View.GONE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;
        final View currentMark;
        final View cachedMark;

        TrackViewHolder(View row)
        {
            super(row);
            titleView = (TextView) row.findViewById(R.id.track_row_title);
            descriptionView = (TextView) row.findViewById(R.id.track_row_description);
            currentMark = row.findViewById(R.id.track_row_current);
            cachedMark = row.findViewById(R.id.track_row_cached);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // NO_POSITION occurs while a row is being removed or before a pending data change has
            // been laid out. The tap is then dropped, and in the same way the context menu is left
            // unfilled.
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
