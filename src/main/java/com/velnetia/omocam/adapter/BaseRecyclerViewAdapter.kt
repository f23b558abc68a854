package com.velnetia.omocam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Subclasses bind each row in convert; every row uses the single layoutId.
 */
abstract class BaseRecyclerViewAdapter<T>(private val context: Context, private var list: List<T>, private val layoutId: Int) :
    RecyclerView.Adapter<BaseViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = inflater.inflate(layoutId, parent, false)
        return BaseViewHolder(itemView, context)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, index: Int) {
        // A subclass may report more rows than list holds (the pay screen's endless carousel);
        // the modulo wraps the index back into list.
        convert(holder, list[index % list.size], index)
    }


    /**
     * Keeps the caller's list reference and rebinds all rows.
     */
    fun setData(list: List<T>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun getData(): List<T> {
        return list
    }


    override fun getItemCount(): Int {
        return list.size
    }


    abstract fun convert(holder: BaseViewHolder, t: T, index: Int)
}
