/*
 * Draws a bottom-aligned row of five bars of rising height, filling those up to the current
 * quality level and outlining the rest. The constructor reads color and sizes from XML attributes
 * and builds the bar list. Callers pass a level to update, which stores it and invalidates. onDraw
 * sets up the paints on its first run and then draws every bar. onMeasure takes its width from the
 * bar list and its height from the measure spec.
 */
package net.mirarel.visits.gva.ui.videovisit.view.network_quality

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.jvm.JvmOverloads
import kotlin.math.roundToInt
import net.mirarel.visits.gva.R
import timber.log.Timber

class NetworkQualityIndicator
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    // Makes sure initComponent sets up the paints only once, on the first draw.
    private var isInit = false
    private val emptyBarPaint: Paint = Paint()
    private val fullBarPaint: Paint = Paint()

    // This is the zero-based index of the last filled bar. -1 fills none, which stays true until
    // update is called.
    private var currentQualityLevel: Int = -1
    private val qualityBars: MutableList<QualityBar> = ArrayList()

    private val drawColor: Int
    private val barWidth: Int
    private val barMargin: Int
    private val strokeWidth: Float

    override fun onDraw(canvas: Canvas) {
        Timber.d("NQI#onDraw")
        if (!isInit) initComponent()

        qualityBars.forEachIndexed { index, bar ->
            val currHorizPosition = (barWidth * index) + (barMargin * index)
            canvas.drawRect(
                    currHorizPosition.toFloat(),
                    height - (height * bar.heightPercentage),
                    (currHorizPosition + barWidth - barMargin).toFloat(),
                    height.toFloat(),
                    if (index <= currentQualityLevel) fullBarPaint else emptyBarPaint
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var width = 0
        // Each bar counts a margin on both sides, so five bars of width 10 and margin 2 give a
        // width of 70.
        qualityBars.forEach {
            width += it.margin + it.width + it.margin
        }

        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        Timber.d("NQI:onMeasure. width=$width, height=$height")

        setMeasuredDimension(
                width,
                height
        )
    }

    init {
        val typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.NetworkQualityIndicator,
                defStyleAttr,
                0)

        drawColor = typedArray.getColor(R.styleable.NetworkQualityIndicator_nqi_drawColor, resources.getColor(R.color.network_quality_indicator_drawColor))
        barWidth = typedArray.getDimension(R.styleable.NetworkQualityIndicator_nqi_barWidth, resources.getDimension(R.dimen.network_quality_indicator_barWidth)).roundToInt()
        barMargin = typedArray.getDimension(R.styleable.NetworkQualityIndicator_nqi_barMargin, resources.getDimension(R.dimen.network_quality_indicator_barMargin)).roundToInt()
        strokeWidth = typedArray.getDimension(R.styleable.NetworkQualityIndicator_nqi_strokeWidth, resources.getDimension(R.dimen.network_quality_indicator_strokeWidth))

        typedArray.recycle()

        // The bar heights are fractions of the view height. The number of bars also sets the
        // highest quality that update accepts.
        qualityBars.add(QualityBar(barWidth, barMargin, .3f))
        qualityBars.add(QualityBar(barWidth, barMargin, .5f))
        qualityBars.add(QualityBar(barWidth, barMargin, .65f))
        qualityBars.add(QualityBar(barWidth, barMargin, .8f))
        qualityBars.add(QualityBar(barWidth, barMargin, 1f))
    }

    private fun initComponent() {
        isInit = true

        emptyBarPaint.color = drawColor
        emptyBarPaint.strokeWidth = strokeWidth
        emptyBarPaint.style = Paint.Style.STROKE

        fullBarPaint.color = drawColor
        fullBarPaint.strokeWidth = strokeWidth
        fullBarPaint.style = Paint.Style.FILL_AND_STROKE
    }

    fun update(quality: Int) {
        // A level above the bar count is logged and ignored, and the previous display stays.
        if (quality > qualityBars.size) {
            Timber.e("Passed quality level $quality is not supported by current component")
            return
        }

        // Quality is 1-based, so 3 fills bars 0 to 2, and 0 or below leaves every bar empty.
        currentQualityLevel = quality - 1

        invalidate()
    }
}
