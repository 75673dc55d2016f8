/*
 * Draws a caption strip that follows a ViewPager, in which the label of the current page and the
 * label of the page after it slide left and cross-fade as the pager scrolls. setupWithViewPager
 * must run before any scrolling. It reads labels from the pager's adapter through ExtraText and
 * registers a listener. That listener stores the scroll offset, reloads both labels when a drag
 * starts or the page index changes, picks a direction, and invalidates. onDraw then places and
 * fades the two labels from that shared state.
 */
package com.alrara.school.diary.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.properties.Delegates

class ViewPagerExtraView : View {

    /**
     * Chosen when a scroll begins: Next if the offset is below 0.5 at that moment, Back otherwise;
     * onDraw branches on it.
     */
    enum class Dir {
        Back, Next
    }

    /**
     * Implemented by the pager's adapter; getExtraTextCount bounds which positions may be asked
     * for a following label.
     */
    interface ExtraText {
        fun getExtraText(pos: Int): String
        fun getExtraTextCount(): Int
    }

    /**
     * Set only by setupWithViewPager; the not-null delegate throws if it is read before then.
     */
    private var viewPager: ViewPager by Delegates.notNull()
    /**
     * Last page index seen in onPageScrolled; a change forces both labels to be reloaded.
     */
    private var lastPosition: Int = 0
    /**
     * Fraction from 0 to 1 of the scroll from lastPosition toward the next page; it drives both
     * placement and alpha.
     */
    private var offset = 0f
    private var halfWidth = 0f
    /**
     * Half the pixel height of a lowercase letter; onDraw adds it to the view's middle so the
     * baseline centres the text vertically.
     */
    private var halfTextHeight = 0
    private var textY = 0f
    private var currentTextStartX = 0f
    private var secondaryTextStartX = 0f
    /**
     * Public so it can be replaced; reading it before it is assigned throws IllegalStateException.
     */
    var dateAdapter: ExtraText by Delegates.notNull()
    private var currentText = ""
    private var secondaryText = ""
    private val currentTextPaint = TextPaint()
    private val secondaryTextPaint = TextPaint()
    private var dir = Dir.Next
    /**
     * Prevents a second adapter-change listener, since setupWithViewPager calls itself from that
     * listener.
     */
    private var doesAdapterListenerSet = false
    /**
     * Kept so the next setup can remove it from the old pager; null until the first setup.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize()
    }

    /**
     * Declared as an extension so that resources resolves to this view's resources. Text size is
     * 18 dp plus 0.5, so density 2 gives 36.5 px.
     */
    private fun ViewPagerExtraView.initTextPaint(paint: TextPaint) {
        with(paint) {
            flags = Paint.ANTI_ALIAS_FLAG
            color = Color.WHITE
            typeface = Typeface.SANS_SERIF
            isAntiAlias = true
            paint.isSubpixelText = true
            textAlign = Paint.Align.CENTER
            textSize = 18 * resources.displayMetrics.density + 0.5f
        }
    }

    private fun initialize() {
        initTextPaint(currentTextPaint)
        initTextPaint(secondaryTextPaint)
        val bounds = Rect()
        currentTextPaint.getTextBounds("a", 0, 1, bounds)
        halfTextHeight = bounds.height() / 2

        // Ensures onDraw is called for this view.
        setWillNotDraw(false)

        // In the layout editor no pager exists, so a sample adapter and sample labels are filled
        // in for the preview.
        if (isInEditMode) {
            dateAdapter = object : ExtraText {
                override fun getExtraText(pos: Int): String {
                    return when (pos) {
                        0 -> "Вторник"
                        1 -> "Среда"
                        2 -> "Суббота"
                        else -> ""
                    }
                }

                override fun getExtraTextCount() = 3
            }
            currentText = "Вторник"
            secondaryText = "Суббота"
            dir = Dir.Next

            invalidate()
        }
    }

    /**
     * Throws IllegalArgumentException if the adapter is missing or does not implement ExtraText.
     * Each call replaces the page-change listener that the call before added.
     */
    fun setupWithViewPager(viewPager: ViewPager) {
        if (viewPager.adapter == null) {
            throw IllegalArgumentException("ViewPager adapter is null")
        }
        if (viewPager.adapter !is ExtraText) {
            throw IllegalArgumentException("ViewPager must implement ExtraText interface")
        }
        // The safe call skips the old pager on the first setup, when reading the not-null delegate
        // would throw.
        pageChangeListener?.let { this.viewPager.removeOnPageChangeListener(it) }
        this.viewPager = viewPager

        dateAdapter = viewPager.adapter as ExtraText
        // Local flags captured by the listener below, so each setup starts with fresh scroll
        // state.
        var scrollStarted = false
        var initScrollVars = false

        currentText = dateAdapter.getExtraText(viewPager.currentItem)
        invalidate()

        // Each view registers an adapter-change listener once, on the first pager it is set up with.
        if (!doesAdapterListenerSet) {
            viewPager.addOnAdapterChangeListener { v, oldAdapter, newAdapter ->
                if (newAdapter != null) {
                    // Setting up again picks up the new adapter's texts and replaces the page
                    // listener.
                    setupWithViewPager(v)
                }
            }
            doesAdapterListenerSet = true
        }
        // Offset at or above which a newly started scroll counts as heading back rather than
        // forward.
        val thresholdOffset = 0.5f
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Only the first DRAGGING event sets the flags; any other state change, including
                // a repeated DRAGGING, clears scrollStarted.
                if (scrollStarted == false && state == ViewPager.SCROLL_STATE_DRAGGING) {
                    scrollStarted = true
                    initScrollVars = true
                } else {
                    scrollStarted = false
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                offset = positionOffset
                if (lastPosition != position) {
                    initScrollVars = true
                    lastPosition = position
                }

                // Labels are reloaded only at a drag start or a page change, not on every frame.
                // On the last page there is no next label, so secondaryText becomes empty.
                if (initScrollVars) {
                    currentText = dateAdapter.getExtraText(position)
                    secondaryText = if (position + 1 < dateAdapter.getExtraTextCount()) {
                        dateAdapter.getExtraText(position + 1)
                    } else {
                        ""
                    }

                    // A drag starting at offset 0.1 gives Next; one starting at 0.9, such as
                    // backing off the next page, gives Back.
                    dir = if (thresholdOffset > positionOffset) Dir.Next else Dir.Back

                    initScrollVars = false
                }
                invalidate()
            }

            override fun onPageSelected(position: Int) {

            }

        }.also { pageChangeListener = it })
    }

    override fun onDraw(c: Canvas) {

        // Recomputed on each draw, so a size change needs no extra handling.
        halfWidth = width / 2.0f
        textY = height / 2.0f + halfTextHeight

        when (dir) {
            Dir.Back -> {
                // With width 400 and offset 0.9, the current label sits at 20 with alpha 25, and
                // the next label sits at 220 with alpha 229.
                currentTextStartX = 0f
                secondaryTextStartX = halfWidth
                setTextAlpha(currentTextPaint, abs(1f - offset))
                setTextAlpha(secondaryTextPaint, offset)

                c.drawText(
                    currentText,
                    currentTextStartX + halfWidth * (1 - offset),
                    textY,
                    currentTextPaint
                )

                c.drawText(
                    secondaryText,
                    secondaryTextStartX + halfWidth * (1 - offset),
                    textY,
                    secondaryTextPaint
                )


            }
            Dir.Next -> {
                // With width 400 and offset 0.25, the current label is centred at 150 with alpha
                // 191 and the next at 350 with alpha 63; at offset 1 the next label reaches the
                // centre, fully opaque.
                currentTextStartX = halfWidth
                secondaryTextStartX = width.toFloat()
                setTextAlpha(currentTextPaint, abs(1 - offset))
                setTextAlpha(secondaryTextPaint, offset)

                c.drawText(currentText, currentTextStartX - halfWidth * offset, textY, currentTextPaint)

                c.drawText(secondaryText, secondaryTextStartX - halfWidth * offset, textY, secondaryTextPaint)
            }
        }
    }

    /**
     * Maps a 0–1 fraction to the paint's 0–255 alpha, truncating, so 0.25 gives 63.
     */
    private fun setTextAlpha(currentTextPaint: TextPaint, f: Float) {
        currentTextPaint.alpha = (255 * f).toInt()
    }
}
