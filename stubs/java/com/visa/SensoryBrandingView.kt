// Stand-in for the card network's sensory-branding SDK (not served by any registry): a plain view
// that draws a check mark over about a second, then calls the completion with null (no error).
package com.visa

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class SensoryBrandingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var progress = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = 0xFF1A1F71.toInt()
    }

    fun animate(completion: ((Throwable?) -> Unit)?) {
        visibility = VISIBLE
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    completion?.invoke(null)
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (progress == 0f) return
        val s = min(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        paint.strokeWidth = s / 12
        // the short stroke takes the first third of the time, the long one the rest
        val first = min(1f, progress * 3)
        val second = ((progress * 3 - 1) / 2).coerceIn(0f, 1f)
        val x0 = cx - s * 0.25f
        val x1 = cx - s * 0.08f
        val y1 = cy + s * 0.18f
        canvas.drawLine(x0, cy, x0 + (x1 - x0) * first, cy + (y1 - cy) * first, paint)
        if (second > 0) canvas.drawLine(x1, y1, x1 + s * 0.36f * second, y1 - s * 0.38f * second, paint)
    }
}
