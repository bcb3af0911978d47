/*
 * Shows a grid of captioned image cards built from a JSON file whose path comes in the "file"
 * argument. onCreateView builds the RecyclerView in code and sets a grid layout whose column count
 * comes from a resource. It then parses the file's "items" array on a background thread into
 * ImageInfo entries, with paths resolved against the JSON file's parent path. Back on the UI
 * thread it attaches an ImagesAdapter. Tapping a card whose entry has a target file calls
 * showStudyOptions on this fragment through the adapter's host.
 */
package com.jalrafen.audiobible.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalrafen.audiobible.databinding.CardRelatedMaterialImageBinding;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.ThreadUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AdapterUpdateListener;

public class RelatedMaterialImageGridFragment extends RelatedMaterialFragment {

    //<editor-fold desc="Fields">
    public static class ImageInfo {
        public String title;
        public String imagePath;
        public String targetFile;
    }

    /**
     * Acts as the single click listener for every card, and finds the tapped entry through the
     * view tag that ImageViewHolder.bind sets rather than through the adapter position.
     */
    public static class ImagesAdapter extends AnimatedRecyclerViewAdapter<ImageInfo, ImageViewHolder> implements View.OnClickListener {
        public final LayoutInflater inflater;
        /**
         * Set by onCreateView right after construction; while it is null, onClick does nothing.
         */
        public AdapterUpdateListener host;

        public ImagesAdapter(FragmentActivity context) {
            super(context);
            this.inflater = LayoutInflater.from(context);
        }

        public interface OnItemClickListener {
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public void onClick(View view) {
            final int resId = view.getId();

            // The tag is the entry last bound to this card, so it stays correct after the holder
            // is recycled for another position.
            ImageInfo item = (ImageInfo) view.getTag();

            if (host != null) {
                items.indexOf(item);
                // The cast relies on onCreateView building the host with this fragment as its
                // fragment.
                final RelatedMaterialImageGridFragment fragment = (RelatedMaterialImageGridFragment) host.fragment;
                if (item.targetFile != null)
                    fragment.showStudyOptions(item.targetFile, item.title);
            }
        }

        @NonNull
        @Override
        @SuppressWarnings({"unchecked"})
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final ImageViewHolder holder = new ImageViewHolder(CardRelatedMaterialImageBinding.inflate(inflater, parent, false));
            // Set once per holder at creation; rebinding only changes the tag, not the listener.
            holder.itemView.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            ImageInfo item = items.get(position);
            holder.bind(item);
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public final CardRelatedMaterialImageBinding binding;

        public ImageViewHolder(CardRelatedMaterialImageBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Glide loads the image file asynchronously into the card, and the tag set here is what
         * onClick reads back.
         */
        void bind(ImageInfo item) {
            Glide.with(itemView)
                    .load(new File(item.imagePath))
                    .into(binding.relatedMaterialImageCardImageView);
            binding.relatedMaterialImageCardTextView.setText(item.title);
            itemView.setTag(item);
        }
    }

    public final Logger logger = LoggerFactory.getLogger(RelatedMaterialImageGridFragment.class);
    /**
     * Non-null only between onCreateView and onDestroyView; the background load checks it before
     * attaching the adapter.
     */
    public RecyclerView recyclerView;
    //</editor-fold>

    //<editor-fold desc="Lifecycle">
    @Override
    public void onConfigurationChanged(@NonNull @NotNull Configuration newConfig) {
        // A fresh GridLayoutManager re-reads the column count, so a resource that differs by
        // configuration (such as orientation) takes effect without rebuilding the view.
        super.onConfigurationChanged(newConfig);

        // NOTE: Grid sizing from code (not xml).

        if (recyclerView != null)
            recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.image_grid_column_count)));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Resources resources = getResources();
        // The view is created in code rather than inflated, so margins and background are applied
        // here by hand.
        recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(resources.getColor(R.color.default_background_color, null));
        recyclerView.setPadding(resources.getDimensionPixelSize(R.dimen.image_grid_horizontal_margin), 0, getResources().getDimensionPixelSize(R.dimen.image_grid_horizontal_margin), 0);

        // With no arguments the fragment returns an empty RecyclerView with neither a layout
        // manager nor an adapter.
        final Bundle arguments = getArguments();
        if (arguments == null)
            return recyclerView;

        // NOTE: Grid sizing from code (not xml).
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), resources.getInteger(R.integer.image_grid_column_count)));

        final String filePath = arguments.getString("file");

        // Reading and parsing happen off the main thread; any exception (missing file, bad JSON)
        // is logged and leaves infoList empty, so an empty adapter is still attached.
        ThreadUtils.executeInBackground(() -> {
            final ArrayList<ImageInfo> infoList = new ArrayList();
            if (filePath != null) {
                try {
                    final JSONObject json = new JSONObject(FileUtils.readText(FileUtils.openInput(filePath)));
                    final JSONArray list = json.optJSONArray("items");
                    if (list != null) {
                        // Both the "image" and "contents" values are resolved against the parent
                        // path of the JSON file, so entries can use paths relative to it.
                        final String basePath = FileUtils.parentPath(filePath);

                        for (int i = 0; i < list.length(); i++) {
                            final JSONObject json2 = list.optJSONObject(i);
                            if (json2 != null) {
                                final String nameText = json2.optString("name");
                                final String imageText = json2.optString("image");
                                final String contentsText = json2.optString("contents");
                                // optString returns "" for a missing key, so entries lacking a
                                // name or an image are skipped entirely; "contents" alone is
                                // optional.
                                if (!nameText.isEmpty() && !imageText.isEmpty()) {
                                    ImageInfo node = new ImageInfo();
                                    node.title = nameText;
                                    node.imagePath = FileUtils.resolvePath(basePath, imageText);
                                    if (contentsText != null && !contentsText.isEmpty())
                                        node.targetFile = FileUtils.resolvePath(basePath, contentsText);
                                    infoList.add(node);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to read '{}'.", filePath, e);
                }
            }

            // The adapter is built on the UI thread; the null check covers a view destroyed while
            // parsing was still running.
            runOnUIThread(() -> {
                final ImagesAdapter adapter = new ImagesAdapter(requireActivity());
                // The host hands the click handler a way back to this fragment.
                adapter.host = new AdapterUpdateListener(this, (byte) 22);
                adapter.add(infoList);
                if (recyclerView != null)
                    recyclerView.setAdapter(adapter);
            }, this);
        });

        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so a late background callback skips attaching an adapter to a
        // destroyed view.
        recyclerView = null;
        super.onDestroyView();
    }
    //</editor-fold>

}
