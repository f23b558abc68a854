/*
 * Implements the album's four loading hooks on Glide, each request tied to its ImageView through
 * Glide.with(imageView). For the media calls, the flags choose whether an animated image plays
 * (default load) or shows one frame (asBitmap). They also choose whether a black placeholder
 * covers the view until the image arrives.
 */
package com.velnetia.omocam.utils

import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.github.tellerel.MediaData
import io.github.tellerel.interfaces.ImageLoader
import java.io.File

/**
 * The album's image loader on Glide. Video frames are picked by time in microseconds.
 */
object GlideImageLoader : ImageLoader {

    override fun loadGif(drawable: Drawable, imageView: ImageView) {
        // The drawable is shown as given. Only a drawable that is Animatable gets started; any
        // other stays static.
        imageView.setImageDrawable(drawable)
        (drawable as? Animatable)?.start()
    }

    override fun loadPreview(mediaData: MediaData, imageView: ImageView, isPreview: Boolean, isDrawFF000000: Boolean) {
        // With isDrawFF000000, a black placeholder is shown until loading ends; otherwise default
        // options apply.
        val options = if (isDrawFF000000) RequestOptions().placeholder(ColorDrawable(Color.BLACK)) else RequestOptions()
        // A preview decodes one still through asBitmap, so a GIF shows a single frame; the other
        // branch lets Glide play it.
        if (isPreview) {
            Glide.with(imageView).asBitmap().load(mediaData.properUri).apply(options).into(imageView)
        } else {
            Glide.with(imageView).load(mediaData.properUri).apply(options).into(imageView)
        }
    }

    override fun loadThumbnail(mediaData: MediaData, imageView: ImageView, isDisplayGif: Boolean, isDrawFF000000: Boolean) {
        // Thumbnails always centre-crop to fill the view, whichever branch loads them.
        var options = RequestOptions().centerCrop()
        if (isDrawFF000000) options = options.placeholder(ColorDrawable(Color.BLACK))
        if (isDisplayGif) {
            Glide.with(imageView).load(mediaData.properUri).apply(options).into(imageView)
        } else {
            Glide.with(imageView).asBitmap().load(mediaData.properUri).apply(options).into(imageView)
        }
    }

    /**
     * delay is multiplied by 1000 for frameOf, so 1500 picks the frame at 1,500,000 microseconds,
     * 1.5 s into the file.
     */
    override fun loadVideoSnapshot(file: File, imageView: ImageView, delay: Long) {
        Glide.with(imageView).asBitmap().load(file)
            .apply(RequestOptions.frameOf(delay * 1000).centerCrop())
            .into(imageView)
    }
}
