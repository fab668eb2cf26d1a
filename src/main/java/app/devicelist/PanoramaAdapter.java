/*
 * Binds each FrameCounter to a row holding a progress bar and a "current/total" label. When
 * attached to a RecyclerView that has no layout manager, it supplies a vertical list or a
 * five-column grid, chosen by isPanTilt.
 */
package app.devicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvotro.capsule360.R;

import java.util.List;

import app.modes.ui.FrameCounter;

/**
 * Panorama rows on the status screens, one "current/total" counter each. Pan-only panoramas list
 * their rows one under the other; pan-tilt panoramas show their 25 cells as a 5 x 5 grid.
 */
public class PanoramaAdapter extends RecyclerView.Adapter<PanoramaAdapter.RowHolder> {

    private final Context context;
    /**
     * Read only when attaching; it has no effect if the view already has a layout manager.
     */
    private final boolean isPanTilt;
    /**
     * Kept, not copied, so later changes to the caller's list show only after a notify call.
     */
    private final List<FrameCounter> items;

    public PanoramaAdapter(Context context, boolean isPanTilt, List<FrameCounter> items) {
        this.context = context;
        this.isPanTilt = isPanTilt;
        this.items = items;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ProgressBar progress;
        final TextView count;

        RowHolder(View view) {
            super(view);
            progress = view.findViewById(R.id.pb_panorama_row);
            count = view.findViewById(R.id.tv_panorama_row);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The status layouts set no layout manager, and a RecyclerView without one shows nothing.
        if (recyclerView.getLayoutManager() == null) {
            // Five columns lay the 25 pan-tilt cells out as five rows.
            recyclerView.setLayoutManager(isPanTilt ? new GridLayoutManager(context, 5) : new LinearLayoutManager(context));
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_panorama_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        FrameCounter item = items.get(position);
        // Max goes first because ProgressBar clamps progress to the current max; on a recycled row
        // with max 5, showing 8 of 10 would otherwise clamp the progress to 5.
        holder.progress.setMax(item.getTotal());
        holder.progress.setProgress(item.getCurrent());
        holder.count.setText(item.getCurrent() + "/" + item.getTotal());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
