/*
 * Draws a one-minute countdown dial: a ring with 60 tick marks, a filled inner disc, the
 * remaining-seconds number in the middle and two label lines under it. Colours, sizes and padding
 * come from styled attributes, with resource values as fallbacks, and are read once at
 * construction. Geometry and paints are set up lazily on the first onDraw, because the measured
 * width and height are only known then. start() drives a CountDownTimer whose ticks update the
 * shared counters, rebuild the list of progress tick lines and invalidate, so each redraw paints
 * the current state; stop() cancels and resets that state to the full 60.
 */
package net.mirarel.visits.gva.ui.videovisit.view.timer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View

import kotlin.math.roundToInt

import net.mirarel.visits.gva.R

class VisitationTimerView @JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val ONE_SECOND = 1 * 1000 // milliseconds
    private val SECONDS_LEFT_VERTICAL_SHIFT = 12 // shifts Left Text & 'seconds' text down by this number of pixels

    // Guards the lazy setup in onDraw so geometry and paints are computed once, from the size the
    // view has at its first draw.
    private var isInit: Boolean = false
    private var componentWidth: Int = 0
    private var componentHeight: Int = 0
    private var centerX: Int = 0
    private var centerY: Int = 0
    private var outerCircleRadius: Int = 0
    private var innerCircleRadius: Int = 0
    // Number of elapsed seconds; it is also the number of tick marks painted in the progress
    // colour.
    private var secondsInProgress: Int = 0
    private val innerCirclePaint: Paint = Paint()
    private val outerCirclePaint: Paint = Paint()
    private val secondsLinePaint: Paint = Paint()
    private val progressSecondsLinePaint: Paint = Paint()
    private val secondsTextPaint: Paint = Paint()
    private val secondsLeftTextPaint: Paint = Paint()
    // Starts at 60 so the dial reads 60 before start() is called; it is kept as 60 minus
    // secondsInProgress.
    private var secondsRemaining: Int = 60
    // All 60 tick marks in the base colour, built once in initComponent.
    private val baseIntervals: ArrayList<IntervalLine> = ArrayList()
    // Only the elapsed tick marks, drawn over the base ones; it is empty until the first tick and
    // again after stop().
    private val currentProgressIntervals: ArrayList<IntervalLine> = ArrayList()
    private val circleBackgroundColor: Int
    private val timerTextColor: Int
    private val progressLineColor: Int
    private val outerCircleWidth: Int
    private val innerCircleMargin: Int
    private val componentPadding: Int
    private val secondsText: String
    private val leftText: String
    private val secondsTextSize: Int
    private val secondsLeftTextSize: Int
    // Stroke width in pixels, shared by the base and progress tick paints.
    private val SECONDS_LINE_STROKE_WIDTH = 3f
    private var secondsTextVerticalOffset: Int // used to shift the "LEFT" and
                                               // "SECONDS" text lines below the
                                               // remaining seconds number

    private val SECONDS_VERTICAL_SHIFT = 4 // used to shift the seconds value up by this # of pixels - proper visual centering

    // Created only by start(), so stop() checks whether it is initialised before cancelling it.
    private lateinit var countdown: CountDownTimer

    init {
        // Attributes set in the layout win; each read below falls back to a resource default when
        // the attribute is missing.
        val attrsArr = context.obtainStyledAttributes(
            attrs,
            R.styleable.VisitationTimerView,
            defStyleAttr,
            0
        )

        val resources = context.resources

        circleBackgroundColor = attrsArr.getColor(
            R.styleable.VisitationTimerView_vtv_backgroundColor,
            resources.getColor(R.color.visitation_timer_bg)
        )

        timerTextColor = attrsArr.getColor(
            R.styleable.VisitationTimerView_vtv_textColor,
            resources.getColor(R.color.visitation_timer_textColor)
        )

        progressLineColor = attrsArr.getColor(
            R.styleable.VisitationTimerView_vtv_progressLineColor,
            resources.getColor(R.color.visitation_timer_default_progressColor)
        )

        // Dimensions are read as floats and rounded to whole pixels, because all the geometry
        // below uses Int arithmetic.
        outerCircleWidth = attrsArr.getDimension(
            R.styleable.VisitationTimerView_vtv_outerCircleWidth,
            resources.getDimension(R.dimen.visitation_timer_outterCircle_default_width)
        ).roundToInt()

        innerCircleMargin = attrsArr.getDimension(
            R.styleable.VisitationTimerView_vtv_innerCircleMargin,
            resources.getDimension(R.dimen.visitation_timer_innerCircle_default_margin)
        ).roundToInt()

        componentPadding = attrsArr.getDimension(
            R.styleable.VisitationTimerView_vtv_componentPadding,
            resources.getDimension(R.dimen.visitation_timer_default_padding)
        ).roundToInt()

        secondsText = resources.getString(R.string.seconds)
        leftText = resources.getString(R.string.left)

        secondsTextSize = attrsArr.getDimension(
            R.styleable.VisitationTimerView_vtv_seconds_textSize,
            resources.getDimension(R.dimen.visitation_timer_default_seconds_textSize)
        ).roundToInt()

        secondsLeftTextSize = attrsArr.getDimension(
            R.styleable.VisitationTimerView_vtv_secondsLeft_textSize,
            resources.getDimension(R.dimen.visitation_timer_default_seconds_left_textSize)
        ).roundToInt()

        // Baseline offset below the centre for the labels; for example, a 14 px label size gives
        // 14 + 12 = 26 px.
        secondsTextVerticalOffset = secondsLeftTextSize + SECONDS_LEFT_VERTICAL_SHIFT

        // The TypedArray must not be used after recycle, so this stays after the last attribute
        // read.
        attrsArr.recycle()
    }

    fun start() {
        // Resets the count so a restarted timer counts from 60 again.
        secondsInProgress = 0
        // Runs 60 seconds with one tick per second. Each tick first increments secondsInProgress,
        // so after n ticks it is n and the display shows 60 - n, down to 0.
        countdown = object : CountDownTimer((ONE_SECOND * 60).toLong(), ONE_SECOND.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                secondsInProgress++

                // counting down
                secondsRemaining = 60 - secondsInProgress

                // The progress list is rebuilt from scratch on each tick rather than appended to,
                // so it always holds exactly secondsInProgress lines.
                rebuildCurrentSecondsIntervals(secondsInProgress)
                // Schedules onDraw on the UI thread, which picks up the new number and tick list.
                invalidate()
            }

            override fun onFinish() {
                // do nothing
            }
        }.start()
    }

    private fun rebuildCurrentSecondsIntervals(secondsInProgress: Int) {
        currentProgressIntervals.clear()
        currentProgressIntervals.addAll(buildIntervalsList(secondsInProgress))
    }

    fun stop() {
        if (this::countdown.isInitialized) {
            // Cancelling stops further onTick calls, so the reset below is not overwritten by a
            // late tick.
            countdown.cancel()
        }
        secondsInProgress = 0
        secondsRemaining = 60 - secondsInProgress
        // Passing zero yields an empty list, so no progress ticks remain on the dial after the
        // reset.
        rebuildCurrentSecondsIntervals(secondsInProgress)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Setup is deferred to the first draw because width and height are zero until the view is
        // laid out.
        if (!isInit) {
            initComponent()
        }
        // Order matters: the disc and ring go first, base ticks on top, then the labels, and the
        // progress ticks last so they cover the base ticks at the same positions.
        drawOuterCircle(canvas)
        drawInnerCircle(canvas)
        drawSecondsLines(canvas)
        drawSecondsLeftText(canvas)
        drawCurrentProgress(canvas)
    }

    private fun initComponent() {
        isInit = true
        componentWidth = width
        componentHeight = height
        centerX = componentWidth / 2
        centerY = componentHeight / 2
        // Only the width sets the radius; for example, width 300 and padding 40 give (300 - 40) /
        // 2 = 130.
        outerCircleRadius = (componentWidth - componentPadding) / 2
        // The inner disc stops a margin short of the ring's inner edge; with radius 130, ring
        // width 20 and margin 8 it is 130 - 10 - 8 = 112.
        innerCircleRadius = outerCircleRadius - outerCircleWidth / 2 - innerCircleMargin

        // Must follow the radius setup, since the tick coordinates are computed from centerX,
        // centerY and the radii.
        initBaseSecondLinesIntervals()
        initInnerCirclePaint()
        initOuterCirclePaint()
        initSecondsTextPaint()
        initSecondsLeftTextPaint()
        initSecondsLinePaint()
        initProgressSecondsLinePaint()
    }

    private fun initProgressSecondsLinePaint() {
        progressSecondsLinePaint.isAntiAlias = true
        progressSecondsLinePaint.color = progressLineColor
        progressSecondsLinePaint.style = Paint.Style.FILL_AND_STROKE
        progressSecondsLinePaint.strokeWidth = SECONDS_LINE_STROKE_WIDTH
    }

    private fun initSecondsLinePaint() {
        secondsLinePaint.isAntiAlias = true
        secondsLinePaint.color = timerTextColor
        secondsLinePaint.style = Paint.Style.FILL_AND_STROKE
        secondsLinePaint.strokeWidth = SECONDS_LINE_STROKE_WIDTH
    }

    private fun initOuterCirclePaint() {
        // A stroke is centred on the radius, so the ring extends half of outerCircleWidth to each
        // side of outerCircleRadius.
        outerCirclePaint.style = Paint.Style.STROKE
        outerCirclePaint.strokeWidth = outerCircleWidth.toFloat()
        outerCirclePaint.color = circleBackgroundColor
        outerCirclePaint.isAntiAlias = true
    }

    private fun initInnerCirclePaint() {
        innerCirclePaint.color = circleBackgroundColor
        innerCirclePaint.style = Paint.Style.FILL
        innerCirclePaint.isAntiAlias = true
    }

    private fun initSecondsTextPaint() {
        secondsTextPaint.isAntiAlias = true
        secondsTextPaint.textAlign = Paint.Align.CENTER
        secondsTextPaint.color = timerTextColor
        secondsTextPaint.textSize = secondsTextSize.toFloat()
        // The remaining-seconds number is bold, while the labels keep the default typeface.
        secondsTextPaint.typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
    }

    private fun initSecondsLeftTextPaint() {
        secondsLeftTextPaint.isAntiAlias = true
        secondsLeftTextPaint.textAlign = Paint.Align.CENTER
        secondsLeftTextPaint.color = timerTextColor
        secondsLeftTextPaint.textSize = secondsLeftTextSize.toFloat()
    }

    private fun drawOuterCircle(canvas: Canvas) {
        canvas.drawCircle(
            centerX.toFloat(),
            centerY.toFloat(),
            outerCircleRadius.toFloat(),
            outerCirclePaint
        )
    }

    private fun drawInnerCircle(canvas: Canvas) {
        canvas.drawCircle(
            centerX.toFloat(),
            centerY.toFloat(),
            innerCircleRadius.toFloat(),
            innerCirclePaint
        )
    }

    private fun drawSecondsLines(canvas: Canvas) {
        for (line in baseIntervals) {
            canvas.drawLine(
                line.startXY.coordX.toFloat(),
                line.startXY.coordY.toFloat(),
                line.endXY.coordX.toFloat(),
                line.endXY.coordY.toFloat(),
                secondsLinePaint
            )
        }
    }

    private fun drawCurrentProgress(canvas: Canvas) {
        // Centre alignment in secondsTextPaint makes centerX the horizontal middle of the number,
        // and the given y is its baseline.
        canvas.drawText(
            (secondsRemaining).toString(),
            centerX.toFloat(),
            (centerY - SECONDS_VERTICAL_SHIFT).toFloat(),
            secondsTextPaint
        ) // shifted up centerY by a few px, for proper visual centering

        for (line in currentProgressIntervals) {
            canvas.drawLine(
                line.startXY.coordX.toFloat(),
                line.startXY.coordY.toFloat(),
                line.endXY.coordX.toFloat(),
                line.endXY.coordY.toFloat(),
                progressSecondsLinePaint
            )
        }
    }

    private fun drawSecondsLeftText(canvas: Canvas) {
        canvas.drawText(
            secondsText,
            centerX.toFloat(),
            (centerY + secondsTextVerticalOffset).toFloat(),
            secondsLeftTextPaint
        )
        // The second label sits 1.7 times as far below the centre as the first; with an offset of
        // 26 px that is 44.2 px.
        canvas.drawText(
            leftText,
            centerX.toFloat(),
            centerY + (secondsTextVerticalOffset * 1.7f),
            secondsLeftTextPaint
        )
    }

    /**
     * Builds lines for seconds range [0..60)
     */
    private fun initBaseSecondLinesIntervals() {
        baseIntervals.clear()
        baseIntervals.addAll(buildIntervalsList(60))
    }

    // Builds one radial line per second for seconds 0 until the given count; a count of zero or
    // less returns an empty list, and 60 gives the full dial.
    private fun buildIntervalsList(secondsInProgress: Int): ArrayList<IntervalLine> {
        val intervals: ArrayList<IntervalLine> = arrayListOf()
        // Each step moves the angle argument by 6, so 60 steps cover 360: from -84 for i = 0 up to
        // 270 for i = 59.
        for (i in 0 until secondsInProgress) {
            // temp. Coordinates for the next timer minute/second
            val nextAngle = ClockGeometry.getRadianAngle(i * 6 - 84)
            // The outer end lies on the outer edge of the ring's stroke; with radius 130 and width
            // 20 it is at 140.
            val nextSecondStartXY = Coordinates(
                ClockGeometry.calculateX(
                    centerX,
                    outerCircleRadius + outerCircleWidth / 2,
                    nextAngle
                ),
                ClockGeometry.calculateY(
                    centerY,
                    outerCircleRadius + outerCircleWidth / 2,
                    nextAngle
                )
            )
            // The inner end lies on the inner edge of the stroke, here at 120, so each tick spans
            // the full ring width.
            val nextSecondEndXY = Coordinates(
                ClockGeometry.calculateX(
                    centerX,
                    outerCircleRadius - outerCircleWidth / 2,
                    nextAngle
                ),
                ClockGeometry.calculateY(
                    centerY,
                    outerCircleRadius - outerCircleWidth / 2,
                    nextAngle
                )
            )

            // Lines are added in second order, so index i is the mark for second i.
            intervals.add(IntervalLine(nextSecondStartXY, nextSecondEndXY))
        }
        return intervals
    }
}
