/*
 * Feeds a Playlist into a RecyclerView, inflating every row from one layout and filling a title, a
 * duration-and-description line, a play marker, a relative date and a cache status from a
 * CacheStore. Rows are filled in onBindViewHolder, which skips any view the layout lacks and
 * treats a null playlist as empty. ItemViewHolder forwards row clicks and context-menu requests to
 * the listeners given to the constructor, passing the adapter position. setPlaylist and
 * setCacheTracker swap their source and redraw every row.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends RecyclerView.Adapter {
  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  /**
   * May be null; getItemCount then reports zero and binding does nothing.
   */
  Playlist playlist;

  private boolean useHtml;

  private final int layoutId;

  private LayoutInflater inflater;

  private ItemClickListener itemClickListener;
  private ContextMenuListener contextMenuListener;

  private CacheStore cacheTracker;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, CacheStore cacheTracker)
  {
    super();
    this.inflater = LayoutInflater.from(context);
    this.playlist = playlist;
    this.cacheTracker = cacheTracker;
    this.layoutId = R.layout.podcast_list_row_podcast26426;
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
  }

  public final void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // A full data-set change rebinds every visible row, since items may differ at any position.
    notifyDataSetChanged();
  }

  public final void setCacheTracker(CacheStore cacheTracker) {
    this.cacheTracker = cacheTracker;
    notifyDataSetChanged();
  }

  @Override
  public final int getItemCount() {
    return this.playlist != null ? this.playlist.size() : 0;
  }

  @Override
  public final long getItemId(int position) {
    // The row position doubles as its id, so an item's id changes when it moves within the
    // playlist.
    return position;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemViewHolder viewHolder = (ItemViewHolder) holder;
    if (this.playlist != null && viewHolder != null) {
      final AudioItem item = this.playlist.getTrackAt(position);
      if (item != null) {
        if (viewHolder.title != null) {
          viewHolder.title.setText(item.title);
        }

        if (viewHolder.description != null) {
          String duration = "";
          String description = "";

          // A zero or negative duration leaves the duration text empty.
          if (item.duration > 0) {
            duration = TimeFormatter.formatDuration(item.duration);
          }

          if (item.description != null) {
            // With useHtml set, Html.fromHtml strips markup to plain text; otherwise the
            // description is shown raw.
            if (this.useHtml)
              description = Html.fromHtml(item.description).toString();
            else
              description = item.description;
          }

          // The capacity covers the optional three-character separator; with duration text D and
          // description X the line is "D - X", an empty description gives "D" and an empty
          // duration gives "X".
          final StringBuilder builder = new StringBuilder(duration.length() + description.length() + 3);
          builder.append(duration);
          if (description.length() > 0) {
            if (duration.length() > 0) {
              builder.append(" - ");
            }
            builder.append(description);
          }

          viewHolder.description.setText(builder);

        }

        if (viewHolder.playMarker != null) {
          // Only the current track shows a marker: a stop icon when Stopped, a pause icon when
          // Paused, and a play icon for any other state.
          if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
              viewHolder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
              viewHolder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
            } else {
              viewHolder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
            }
            viewHolder.playMarker.setVisibility(View.VISIBLE);
          }
          else
          {
            // INVISIBLE rather than GONE keeps the marker's layout space on rows that are not
            // current.
            viewHolder.playMarker.setVisibility(View.INVISIBLE);
          }
        }

        if (viewHolder.date != null) {
          viewHolder.date.setText(item.date);
        }

        // When the date parses, the raw text set above is replaced by a relative span rounded to
        // minutes. An unparsable date keeps the raw text.
        if (item.date != null && item.date.length() > 0) {
          Date itemDate = DateParser.parse(item.date);
          // The relative span is measured from the moment of binding, so it changes only when the
          // row is bound again.
          Date now = new Date();
          if (itemDate != null) {
            viewHolder.date.setText(DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
          } else {
            viewHolder.date.setText(item.date);
          }
        }

        // Status text depends on the tracker's state for this item's uri: PAUSED and STOPPED show
        // the saved position, READY, ERROR and CANCELLED show nothing, and other states show their
        // own label.
        if (viewHolder.status != null && this.cacheTracker != null) {
          CacheItem.CacheStatus cacheStatus = this.cacheTracker.getStatus(item.uri);
          if (cacheStatus == CacheItem.CacheStatus.PAUSED) {
            final Context context = viewHolder.status.getContext();
            // The position goes to formatTime as is, but is divided by 1000 before formatPercent
            // with item.duration, so 90000 becomes 90.
            final int readPosition = this.cacheTracker.getProgress(item.uri);
            // Without a positive position, PAUSED falls back to the status label.
            if (readPosition > 0) {
              if (item.duration > 0) {
                viewHolder.status.setText(context.getString(R.string.paused_at_x_with_percent,
                    TimeFormatter.formatTime(readPosition), TimeFormatter.formatPercent(readPosition/1000, item.duration)));
              } else {
                viewHolder.status.setText(context.getString(R.string.paused_at_x,
                    TimeFormatter.formatTime(readPosition)));
              }
            } else {
              viewHolder.status.setText(cacheStatus.getLabel(context));
            }
          }
          else if (cacheStatus == CacheItem.CacheStatus.STOPPED) {
            final Context context = viewHolder.status.getContext();
            final int readPosition = this.cacheTracker.getProgress(item.uri);
            // STOPPED shows the same position text as PAUSED, but with no position it clears the
            // text instead of showing a label.
            if (readPosition > 0) {
              if (item.duration > 0) {
                viewHolder.status.setText(context.getString(R.string.paused_at_x_with_percent,
                    TimeFormatter.formatTime(readPosition), TimeFormatter.formatPercent(readPosition/1000, item.duration)));
              } else {
                viewHolder.status.setText(context.getString(R.string.paused_at_x,
                    TimeFormatter.formatTime(readPosition)));
              }
            } else {
              viewHolder.status.setText("");
            }
          }
          else if (cacheStatus == CacheItem.CacheStatus.READY || cacheStatus == CacheItem.CacheStatus.ERROR || cacheStatus == CacheItem.CacheStatus.CANCELLED) {
            viewHolder.status.setText("");
          } else {
            viewHolder.status.setText(cacheStatus.getLabel(viewHolder.status.getContext()));
          }
        } else if (viewHolder.status != null) {
          // Without a tracker the text is cleared, so a recycled row does not keep an earlier
          // status.
          viewHolder.status.setText("");
        }
      } else {
        if (viewHolder.title != null) {
          // A null track marks the row with its position, e.g. "Error: item 4 is null".
          viewHolder.title.setText("Error: item " + position + " is null");
        }
        if (viewHolder.description != null)
          viewHolder.description.setText("");
      }
    }
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutType) {
    // attachToRoot is false because RecyclerView adds the row itself; parent still supplies the
    // layout parameters.
    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
    return new ItemViewHolder(view);
  }

  /**
   * Holds the row's views, looked up once by id; a missing id leaves the field null, which binding
   * checks before use. The holder also serves as its row's click and context-menu listener.
   */
  public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    TextView title = null;
    TextView description = null;
    TextView secondary = null;
    TextView status = null;
    TextView date = null;
    ImageView playMarker = null;

    public ItemViewHolder(View itemView) {
      super(itemView);

      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);

      this.title = (TextView) itemView.findViewById(R.id.title);
      this.description = (TextView) itemView.findViewById(R.id.description);
      this.status = (TextView) itemView.findViewById(R.id.status);

      this.date = (TextView) itemView.findViewById(R.id.date);
      this.playMarker = (ImageView) itemView.findViewById(R.id.play_marker);
    }

    public final void onClick(View v) {
      // getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending, and it is
      // passed on unchanged; itemClickListener must be non-null.
      final int position = getAdapterPosition();
      PlaylistAdapter.this.itemClickListener.onItemClick(position);
    }

    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      final int position = getAdapterPosition();
      // contextMenuListener must be non-null; it receives the menu to fill for this row.
      PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, position);
    }
  }
}
