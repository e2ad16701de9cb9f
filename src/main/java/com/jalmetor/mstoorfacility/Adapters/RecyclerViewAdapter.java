/*
 * Feeds one RecyclerView from a mixed list of ListItem rows, picking a layout and holder for each
 * row from that item's own view type. onCreateViewHolder inflates one of eight layouts.
 * onBindViewHolder fills in only the log, image and point rows; the other rows show fixed layouts
 * and wire their clicks once, when they are created. Taps leave the adapter through five callback
 * interfaces that the owner sets, and each must be set before its rows can be tapped. The list is
 * the caller's own, so the owner changes it and then notifies the adapter.
 */
package com.jalmetor.mstoorfacility.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalmetor.mstoorfacility.Elements.PoppinsTextNormal;
import com.jalmetor.mstoorfacility.Pojos.TheImage;
import com.jalmetor.mstoorfacility.Pojos.TheLog;
import com.jalmetor.mstoorfacility.Pojos.ThePoint;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.ListItem;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The caller's list itself, not a copy, so list indexes are adapter positions and each entry's
     * getViewType chooses its row layout.
     */
    private ArrayList<ListItem> items;
    private OnLoadMore onLoadMore;
    private OnImageClick onImageClick;
    private OnAddImage onAddImage;
    private OnAddPoint onAddPoint;
    private OnDeleteMedia onDeleteMedia;
    /**
     * Read when a long press happens, not at bind time, so toggling it changes how image rows
     * already on screen behave without rebinding them; while false, long presses are ignored.
     */
    private boolean isLongClick = false;

    public void setOnLoadMore(OnLoadMore onLoadMore) {
        this.onLoadMore = onLoadMore;
    }

    public void setOnImageClick(OnImageClick onImageClick) {
        this.onImageClick = onImageClick;
    }

    public void setOnAddImage(OnAddImage onAddImage) {
        this.onAddImage = onAddImage;
    }

    public void setOnAddPoint(OnAddPoint onAddPoint) {
        this.onAddPoint = onAddPoint;
    }

    public void setOnDeleteMedia(OnDeleteMedia onDeleteMedia) {
        this.onDeleteMedia = onDeleteMedia;
    }

    public void setIsLongClick(boolean isLongClick) {
        this.isLongClick = isLongClick;
    }

    public RecyclerViewAdapter(Context context, ArrayList<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The value must equal one of the eight ListItem constants tested in onCreateViewHolder,
        // or creating the holder throws.
        return items.get(position).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch passes the parent so layout params resolve, with attachToRoot false because
        // the RecyclerView attaches the view itself.
        if (viewType == ListItem.item_log) {
            return new LogViewHolder(LayoutInflater.from(context).inflate(R.layout.item_log, parent, false));
        } else if (viewType == ListItem.item_footer) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
        } else if (viewType == ListItem.item_more) {
            return new MoreViewHolder(LayoutInflater.from(context).inflate(R.layout.item_more, parent, false));
        } else if (viewType == ListItem.item_loading) {
            return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false));
        } else if (viewType == ListItem.item_image) {
            return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false));
        } else if (viewType == ListItem.item_point) {
            return new PointViewHolder(LayoutInflater.from(context).inflate(R.layout.item_point, parent, false));
        } else if (viewType == ListItem.item_add_image) {
            return new AddImageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_add_image, parent, false));
        } else if (viewType == ListItem.item_add_point) {
            return new AddPointViewHolder(LayoutInflater.from(context).inflate(R.layout.item_add_point, parent, false));
        }
        // Reached only for a view type with no matching holder; every ListItem must report one
        // of the types that ListItem names.
        throw new RuntimeException("issue");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only these three holders show per-position data; footer, loading, more and add rows fall
        // through with nothing to bind.
        if (holder instanceof LogViewHolder) {
            ((LogViewHolder) holder).bind(position);
        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bind(position);
        } else if (holder instanceof PointViewHolder) {
            ((PointViewHolder) holder).bind(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class LogViewHolder extends RecyclerView.ViewHolder {
        private PoppinsTextNormal state;
        private PoppinsTextNormal time;
        private View background;

        private LogViewHolder(@NonNull View itemView) {
            super(itemView);
            state = itemView.findViewById(R.id.state);
            time = itemView.findViewById(R.id.time);
            background = itemView.findViewById(R.id.background);
        }

        private void bind(int position) {
            // Rows are stored as ListItem, so this cast holds only while every item_log entry
            // is a TheLog; any other ListItem at that position throws ClassCastException.
            TheLog log = (TheLog) items.get(position);

            String state = log.getState();
            String time = log.getTime();
            String date = log.getDate();

            // The state arrives as a string and is parsed for both the label and the colour, so a
            // non-numeric value throws NumberFormatException; for example, "2" gives the
            // unavailable text on an orange_yellow_more background.
            this.state.setText(getStateName(Integer.parseInt(state)));
            background.setBackgroundColor(getStateColor(Integer.parseInt(state)));

            // Time and date share one text view, joined by a comma and a space.
            String timeDate = time + ", " + date;
            this.time.setText(timeDate);
        }

        private String getStateName(int state) {
            if (state == 0)
                return context.getString(R.string.closed);
            else if (state == 1)
                return context.getString(R.string.open);
            else if (state == 2)
                return context.getString(R.string.unavailable);
            else if (state == 3)
                return context.getString(R.string.available);

            // Codes outside 0 to 3, such as 4 or -1, give an empty label.
            return "";
        }

        private int getStateColor(int state) {
            if (state == 0)
                return context.getResources().getColor(R.color.red_powerful);
            else if (state == 1)
                return context.getResources().getColor(R.color.blue_royal);
            else if (state == 2)
                return context.getResources().getColor(R.color.orange_yellow_more);
            else if (state == 3)
                return context.getResources().getColor(R.color.green_dark);

            // An unknown state shows no background tint.
            return Color.TRANSPARENT;
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private FooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class MoreViewHolder extends RecyclerView.ViewHolder {

        private MoreViewHolder(@NonNull View itemView) {
            super(itemView);

            // The listener is set once, at creation, because this row carries no per-position
            // data; tapping it calls onLoadMore, so the owner must set that callback first.
            itemView.setOnClickListener(v -> onLoadMore.doAction());
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView image;

        private ImageViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
        }

        private void bind(int position) {
            // Assumes every item_image entry is a TheImage.
            TheImage theImage = (TheImage) items.get(position);

            // Copied into locals so the listeners below capture this row's values rather than
            // reading the list again later.
            String id = theImage.getId();
            String url = theImage.getImage();

            // An empty or null url cancels any load still pending for the holder and clears the
            // image with resource 0, so a recycled holder does not show the previous row's
            // picture.
            if (!TextUtils.isEmpty(url)) {
                Glide.with(context).load(url)
                        .placeholder(R.drawable.round_light_gray)
                        .dontAnimate()
                        .into(image);
            } else {
                Glide.with(context).clear(image);
                image.setImageResource(0);
            }

            // Both listeners are replaced on every bind, so a recycled holder reports the row it
            // now shows, not an earlier one.
            itemView.setOnClickListener(v -> onImageClick.doAction(id, url));

            itemView.setOnLongClickListener(v -> {
                if (isLongClick) {
                    // Passes the position captured at bind time along with the image id; returning
                    // true consumes the press so no ordinary click follows.
                    onDeleteMedia.doAction(position, id);
                    return true;
                }

                // Leaving the long press unconsumed lets the view handle it in its default way.
                return false;
            });
        }
    }

    private class PointViewHolder extends RecyclerView.ViewHolder {

        private PoppinsTextNormal text;

        private PointViewHolder(@NonNull View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.text);
        }

        private void bind(int position) {
            // Assumes every item_point entry is a ThePoint.
            ThePoint point = (ThePoint) items.get(position);
            // The point's text is shown as it is, with no formatting or fallback.
            String specification = point.getText();

            text.setText(specification);
        }
    }

    private class AddPointViewHolder extends RecyclerView.ViewHolder {

        private AddPointViewHolder(@NonNull View itemView) {
            super(itemView);

            // Fixed row with no bound data, so the click is wired once and calls onAddPoint, which
            // must be set before the row appears.
            itemView.setOnClickListener(v -> onAddPoint.doAction());
        }
    }

    private class AddImageViewHolder extends RecyclerView.ViewHolder {

        private AddImageViewHolder(@NonNull View itemView) {
            super(itemView);

            // Like the add-point row, it needs onAddImage set before it can be tapped.
            itemView.setOnClickListener(v -> onAddImage.doAction());
        }
    }

    /**
     * Each interface has a single doAction, so callers can pass lambdas; the no-argument ones
     * serve fixed rows that have no item data to report.
     */
    public interface OnLoadMore {
        void doAction();
    }

    public interface OnImageClick {
        /**
         * Receives the id and url of the tapped image; the url may be empty when the row showed no
         * picture.
         */
        void doAction(String id, String url);
    }

    public interface OnAddImage {
        void doAction();
    }

    public interface OnAddPoint {
        void doAction();
    }

    public interface OnDeleteMedia {
        /**
         * Called only while isLongClick is true, with the bind-time position first and then the
         * image id.
         */
        void doAction(int position, String id);
    }
}
