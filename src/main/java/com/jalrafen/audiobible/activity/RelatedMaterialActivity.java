/*
 * Opens the related material named by the "file" extra. Files ending in "jpg" or ".png" are sent
 * to the image viewer, ".list" files are read as JSON whose "type" picks a text-list or image-grid
 * fragment, and any other file is shown as a note fragment. The chosen fragment receives the file
 * path and the purchase-bypass flag as arguments. This runs only on a fresh start; after
 * recreation the fragment manager restores what was shown.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalrafen.audiobible.fragment.RelatedMaterialImageGridFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialListFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialNoteFragment;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.InputStream;

import org.json.JSONObject;
import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedMaterialActivity extends BaseFragmentActivity
    implements FragmentManager.OnBackStackChangedListener
{
    public final Logger logger = LoggerFactory.getLogger(RelatedMaterialActivity.class);
    public boolean bypassPurchaseCheck = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_fragment);
        setHomeUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle b;
            String file, title;
            Intent intent = getIntent();
            // The bypass flag is read under the same extra key that is forwarded to the fragment.
            bypassPurchaseCheck = intent.getBooleanExtra("byPassPurchaseCheck", false);
            file = intent.getStringExtra("file");
            title = intent.getStringExtra("title");
            if (null != file) {
                // For images, this activity starts the viewer but neither shows a fragment nor
                // finishes itself.
                if (file.endsWith("jpg") || file.endsWith(".png")) {
                    Intent imageViewerIntent = new Intent(RelatedMaterialActivity.this, ImageViewerActivity.class);
                    imageViewerIntent.putExtra("imageFile", file);
                    imageViewerIntent.putExtra("imageDescription", title);
                    startActivity(imageViewerIntent);
                } else {
                    String listType;
                    Fragment fragment = null;
                    // For example, a list file containing {"type":"image_grid"} gets the grid
                    // fragment. A missing type makes optString return an empty string, which falls
                    // to the error branch.
                    if (file.endsWith(".list")) {
                        try {
                            InputStream in = FileUtils.openInput(file);
                            String data = FileUtils.readText(in);
                            JSONObject json = new JSONObject(data);
                            listType = json.optString("type");
                            if (listType.equals("text_list")) {
                                fragment = new RelatedMaterialListFragment();
                            } else if (listType.equals("image_grid")) {
                                fragment = new RelatedMaterialImageGridFragment();
                            } else {
                                logger.error("Unknown list type '{}' for file '{}'.", listType, file);
                            }
                        } catch (Exception e) {
                            // A failure to open, read or parse the file is logged and leaves
                            // fragment null.
                            logger.error("Failed to read '{}'.", file, e);
                        }
                    } else {
                        fragment = new RelatedMaterialNoteFragment();
                    }

                    // When no fragment was chosen because of an unknown type or a read error,
                    // nothing is shown and only the error log remains.
                    if (null != fragment) {
                        b = new Bundle();
                        b.putString("file", file);
                        b.putBoolean("byPassPurchaseCheck", bypassPurchaseCheck);
                        fragment.setArguments(b);
                        showFragment(fragment, title, false);
                    }
                }
            }
        }
    }
}
