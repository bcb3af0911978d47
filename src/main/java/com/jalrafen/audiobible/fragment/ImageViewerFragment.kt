/*
 * Shows one image file in a zoomable view with an optional caption, both taken from the fragment's
 * arguments. onCreateView builds the view binding by hand. onViewCreated then starts a Glide load
 * into a custom target, and the target writes the bitmap through that binding when it arrives.
 */
package com.jalrafen.audiobible.fragment

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jalrafen.audiobible.databinding.FragmentImageViewerBinding
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.widget.ZoomableImageView
import java.io.File
import org.dortefen.lcmbible.R
import unnamed.ViewBindingErrors

/**
 * A fragment that shows a zoomable image view.
 */
class ImageViewerFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. It is null whenever no view exists.
     */
    var binding: FragmentImageViewerBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = arguments
        // Both arguments are optional. Without a path, or when FileUtils.exists finds no file
        // there, nothing is loaded and the caption is not set.
        val imageFile = args?.getString(IMAGE_FILE)
        val description = args?.getString(IMAGE_DESCRIPTION)

        if (imageFile != null && FileUtils.exists(imageFile)) {
            val metrics = resources.displayMetrics
            val loader = Glide.with(this)
            // The load is sized to the screen's width and height in pixels, so a large file is not
            // decoded at full resolution.
            val builder = loader.asBitmap().load(File(imageFile))
                .override(metrics.widthPixels, metrics.heightPixels) as RequestBuilder<Bitmap>
            val target = object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}
                // The binding is read when the bitmap arrives, so a bitmap delivered after onDestroyView
                // cleared it is dropped.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    binding?.imageView?.setImageBitmap(resource)
                }
            }
            builder.into(target)
            // The caption is set at once, before the bitmap arrives; a null description leaves the
            // text view empty.
            binding!!.descriptionTextView.text = description
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false)
        val descriptionTextViewId = R.id.image_viewer_description_text_view
        // Holds the id being looked up, so the error below names whichever view was not found: the
        // description first, then the image.
        var missingId = descriptionTextViewId

        val localDescriptionTextView: TextView? =
            ViewBindings.findChildViewById<TextView>(rootView, descriptionTextViewId)
        if (localDescriptionTextView != null) {
            val imageViewId = R.id.image_viewer_image_view
            missingId = imageViewId

            val localImageView: ZoomableImageView? =
                ViewBindings.findChildViewById<ZoomableImageView>(rootView, imageViewId)
            if (localImageView != null) {
                // The inflated root must be a RelativeLayout, or this cast throws.
                val layout = rootView as RelativeLayout
                binding = FragmentImageViewerBinding(layout, localDescriptionTextView, localImageView)
                return layout
            }
        }
        ViewBindingErrors.throwMissingView("Missing required view with ID: ${rootView.resources.getResourceName(missingId)}")
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        /**
         * The key to use with the fragment arguments bundle for the image file path.
         */
        const val IMAGE_FILE = "imageFile"

        /**
         * The optional key to use with the fragment arguments bundle for the description to display.
         */
        const val IMAGE_DESCRIPTION = "imageDescription"
    }
}
