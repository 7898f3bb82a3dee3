/*
 * Adapter for rows whose view type is chosen by each row's view class. Every item must be a
 * ListItem; getItemViewType maps its itemClass to an int type, registering a class the first time
 * it appears, and onCreateViewHolder turns the type back into that class and builds the view
 * reflectively. onBindViewHolder pushes itemData into the view and stores it as the R.id.data tag,
 * which the row click handler reads when calling the current OnItemClickListener. NoneView stands
 * in whenever a class is missing or cannot be built.
 */
package com.alvevel.spelling.ui.widget.recyclerview

import android.content.Context
import android.support.annotation.NonNull
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import cn.analytics.auto.track.click.ClickTracker
import cn.cydevex.autoclick.AutoClick
import com.alvevel.spelling.R
import java.lang.reflect.InvocationTargetException

class MultiTypeAdapter(context: Context) : BaseListAdapter<Any>(context) {

    /**
     * Type number to view class; typeIndexes is the reverse map, and registerType writes both
     * together.
     */
    private val viewClasses = SparseArray<Class<*>>()
    private val typeIndexes = HashMap<Class<*>, Int>()
    /**
     * Last type number handed out; it starts at -1 so the first registration gets 0.
     */
    private var typeCounter = -1
    private var defaultType = 0
    private var clickListener: OnItemClickListener<Any>? = null

    /**
     * NoneView is registered first, so it gets type 0 and defaultType stays 0.
     */
    init {
        registerType(NoneView::class.java)
        defaultType = lookupType(NoneView::class.java)
    }

    override fun onBindViewHolder(holder: BindViewHolder, position: Int) {
        // Every item must be a ListItem; any other item fails this cast.
        val listItem = items[position] as ListItem
        holder.bindData(listItem.itemData)
        // The click handler set up in createView reads this tag, so onItemClick receives the data
        // bound most recently.
        holder.itemView.setTag(R.id.data, listItem.itemData)
    }

    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): BindViewHolder {
        val view = createView(viewType)
        return BindViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        val data = items[position] as ListItem
        // A null itemClass falls back to the NoneView type; for example, items with itemClass A,
        // null, B, A looked up in that order get types 1, 0, 2, 1.
        return if (null == data.itemClass) {
            defaultType
        } else {
            lookupType(data.itemClass!!)
        }
    }

    fun setClickListener(clickListener: OnItemClickListener<Any>?) {
        this.clickListener = clickListener
    }

    fun getClickListener(): OnItemClickListener<Any>? {
        return clickListener
    }

    /**
     * Called only for classes not yet in typeIndexes; a null class gets defaultType without using
     * up a number.
     */
    private fun registerType(cls: Class<*>?): Int {
        if (null == cls) {
            return defaultType
        }

        typeCounter += 1

        viewClasses.put(typeCounter, cls)
        typeIndexes[cls] = typeCounter

        return typeCounter
    }

    private fun lookupType(cls: Class<*>): Int {
        val index = typeIndexes[cls]
        return index ?: registerType(cls)

    }

    protected fun createView(viewType: Int): View {
        var view: View?
        val viewClass = viewClasses.get(viewType)
        if (viewClass != null) {
            try {
                // The class must be a View with a constructor taking just a Context, which may be
                // private because accessibility is forced on the next line.
                val constructor = viewClass.getDeclaredConstructor(Context::class.java)
                constructor.isAccessible = true
                view = constructor.newInstance(mContext) as View
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                view = null
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                view = null
            } catch (e: InstantiationException) {
                e.printStackTrace()
                view = null
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                view = null
            }

            // A failed construction yields a NoneView with no click handler at all.
            if (view == null) {
                view = NoneView(mContext)
            } else {
                val listener = clickListener
                // The listener is handed over once, when the view is built, so ClickBindable views
                // keep the one set at that time, while the row click below reads whichever
                // listener is current.
                if (view is ClickBindable<*>) {
                    if (listener != null) {
                        (view as ClickBindable<Any>).setClickListener(listener)
                    }
                }
                // Every view that was built successfully, NoneView included, gets a row click
                // handler, so tapping a placeholder row still reports its tag data.
                view.setOnClickListener(object : View.OnClickListener {
                    @AutoClick
                    override fun onClick(v: View) {
                        // Tracking runs before the item listener, and it also runs when no
                        // listener is set.
                        ClickTracker.trackClick(v)
                        // read the listener at click time so later changes take effect
                        getClickListener()?.onItemClick(v, v.getTag(R.id.data))
                    }
                })
            }
        } else {
            // A type number with no registered class also gets a bare NoneView.
            view = NoneView(mContext)
        }
        return view
    }
}
