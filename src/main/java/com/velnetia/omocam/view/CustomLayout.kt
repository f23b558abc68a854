/*
 * Wraps an inflated layout holding a title, a second text and a red-dot marker, and offers setters
 * for the two texts and a way to show the dot. The views are looked up once in init and kept in
 * fields.
 */
package com.velnetia.omocam.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.velnetia.omocam.R

class CustomLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    ) : FrameLayout(context, attrs)
{
    private var listener: OnClickListener? = null
    private val textView: TextView
    private val addTextView: TextView
    private val redDot:View

    init {
        // With attachToRoot set to true, inflate returns this layout itself, so the lookups below
        // search its new children.
        val view = LayoutInflater.from(context).inflate(R.layout.view_layout, this, true)
        view.setOnClickListener(listener)
        textView = view.findViewById(R.id.customTitle)
        addTextView = view.findViewById(R.id.other)
        redDot = view.findViewById(R.id.red_dot)
    }

    fun setTitle(title: String) {
        textView.text = title
    }

    fun setOther(title: String) {
       addTextView.text = title
    }

    private fun setClickListener(listener: OnClickListener?) {
        this.listener = listener
    }

    /**
     * Only shows the dot; nothing here hides it again.
     */
    fun showRedDot() {
        redDot.visibility = VISIBLE
    }
}
