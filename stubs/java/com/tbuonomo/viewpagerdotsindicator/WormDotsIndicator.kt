// Stand-in for the dots-indicator library (not served by any registry): one ring per page of the
// ViewPager given to setViewPager, the current page filled, stretching like a worm towards the
// next ring while the pager scrolls. Follows page, adapter and data changes.
package com.tbuonomo.viewpagerdotsindicator

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlin.math.max
import kotlin.math.min

/**
 * Draws one 16dp ring per adapter page and a filled pill over the current one; the page listener
 * feeds position and offset to onDraw, and the adapter listener moves the data observer, which
 * re-measures and redraws. Unlike the library, which reads its dots XML attributes, this stub
 * ignores them: size, spacing, the 2dp stroke and the colorAccent colour are fixed.
 */
class WormDotsIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val dotSize = 16 * resources.displayMetrics.density
    private val spacing = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = TypedValue().let { if (context.theme.resolveAttribute(android.R.attr.colorAccent, it, true)) it.data else 0xFF3F51B5.toInt() }
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val rect = RectF()
    private var pager: ViewPager? = null
    private var observed: PagerAdapter? = null
    private var position = 0
    private var offset = 0f

    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() {
            requestLayout()
            invalidate()
        }
    }
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            this@WormDotsIndicator.position = position
            offset = positionOffset
            invalidate()
        }

        override fun onPageSelected(position: Int) {
            this@WormDotsIndicator.position = position
            offset = 0f
            invalidate()
        }
    }
    private val adapterListener = ViewPager.OnAdapterChangeListener { _, _, adapter -> observe(adapter) }

    fun setViewPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(pageListener)
        pager?.removeOnAdapterChangeListener(adapterListener)
        pager = viewPager
        viewPager.addOnPageChangeListener(pageListener)
        viewPager.addOnAdapterChangeListener(adapterListener)
        position = viewPager.currentItem
        offset = 0f
        observe(viewPager.adapter)
    }

    private fun observe(adapter: PagerAdapter?) {
        if (adapter !== observed) {
            observed?.unregisterDataSetObserver(dataObserver)
            adapter?.registerDataSetObserver(dataObserver)
            observed = adapter
        }
        dataObserver.onChanged()
    }

    private val count get() = pager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = paddingLeft + paddingRight + max(0f, count * (dotSize + spacing) - spacing)
        val height = paddingTop + paddingBottom + dotSize
        setMeasuredDimension(resolveSize(width.toInt(), widthMeasureSpec), resolveSize(height.toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val step = dotSize + spacing
        val top = paddingTop.toFloat()
        val half = paint.strokeWidth / 2
        paint.style = Paint.Style.STROKE
        for (i in 0 until count) {
            rect.set(paddingLeft + i * step + half, top + half, paddingLeft + i * step + dotSize - half, top + dotSize - half)
            canvas.drawOval(rect, paint)
        }
        if (count == 0) return
        // the worm's head leaves first (first half of the scroll), its tail follows (second half)
        val start = paddingLeft + position.coerceIn(0, count - 1) * step
        paint.style = Paint.Style.FILL
        rect.set(start + max(0f, offset * 2 - 1) * step, top, start + dotSize + min(1f, offset * 2) * step, top + dotSize)
        canvas.drawRoundRect(rect, dotSize / 2, dotSize / 2, paint)
    }
}
