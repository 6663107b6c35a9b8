package com.pelritix.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.graphics.ColorUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * OrbitDial — the connection dial. The state tells the ring what to do.
 *
 *  • Breathing core disc (accent-tinted) with a power glyph.
 *  • State-driven motion rings:
 *      – Disconnected: faint track ring + a slow invite pulse.
 *      – Connecting: the accent arc grows with real progress; falls back to
 *        a spinning tapered tail when no progress has been supplied. Three
 *        beats ride the head.
 *      – Connected: a steady ring + an orbiting highlight and a trailing arc,
 *        with expanding ripples around the core.
 *      – Degraded: a single amber ring pulsing in alpha.
 *      – Failed: a steady danger ring; the dial also shakes.
 *  • A press fires a ripple ring; on connect an intake lands on the core and
 *    is released as an expanding flash.
 *
 * Tap-only: no sheet/gesture on the dial.
 */
class OrbitDialView(
    context: Context,
    private val palette: AppAppearance.Palette,
) : View(context) {

    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DEGRADED,
        FAILED,
    }

    /**
     * The initial value does not run the setter, so contentDescription and the accent paints come
     * only from init and the first real change.
     */
    var state: State = State.DISCONNECTED
        set(value) {
            if (field == value) return
            val from = field
            field = value
            if (value == State.FAILED) startShakeFlash()
            if (value == State.CONNECTED && from != State.CONNECTED) {
                // Coming from CONNECTING, let the intake land on the core
                // first, then release it into the flash.
                startConnectFlash(delayMs = if (from == State.CONNECTING) ORBIT_LAND_DELAY_MS else 0L)
            } else if (value != State.CONNECTED) {
                // cancel() fires no further update, so the flash and intake values are cleared by
                // hand. Otherwise onDraw would keep drawing a frozen ring.
                connectFlashAnim?.cancel()
                connectFlash = 0f
                intake = 0f
            }
            // A press has already started the ripple through setPressed, so this skips a second
            // restart while the finger is down.
            if (value == State.CONNECTING && from != State.CONNECTING && !isPressed) {
                startPressRipple()
            }
            // Runs after field is assigned, because the rebuild reads state.
            rebuildAccentPaints()
            contentDescription = when (value) {
                State.DISCONNECTED -> Strings.t("Disconnected. Tap to connect.")
                State.CONNECTING -> Strings.t("Connecting.")
                State.CONNECTED -> Strings.t("Connected. Tap to disconnect.")
                State.DEGRADED -> Strings.t("Connection degraded.")
                State.FAILED -> Strings.t("Connection failed. Tap to retry.")
            }
            invalidate()
        }

    var sizeScale: Float = 1f
        set(value) {
            // Changes under 0.0005 skip the relayout.
            val next = value.coerceIn(MIN_SIZE_SCALE, 1f)
            if (abs(next - field) < 0.0005f) return
            field = next
            requestLayout()
        }

    /** Real progress 0..100 while connecting; -1 = unknown → indeterminate. */
    var progressPercent: Int = -1
        set(value) {
            // Any negative value collapses to -1, the indeterminate mode. Values above 100 clamp
            // to 100.
            val next = if (value < 0) -1 else value.coerceIn(0, 100)
            if (field == next) return
            field = next
            invalidate()
        }

    var timerText: String = ""
    private var startedAt = 0L
    /** Repeating 1 s animator that only invalidates; runs while attached and
     *  shown, otherwise the view draws once and goes quiet. */
    private val ticker = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = TICK_MS
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        // The update listener fires on every animation frame, not once per TICK_MS. Duration only
        // sets the loop length, so the view redraws continuously while this runs.
        addUpdateListener { invalidate() }
    }

    /** Elapsed ms since attach — animations are phase-driven off this so a
     *  visibility stop/start never snaps them. */
    private fun elapsedMs(): Float = (SystemClock.uptimeMillis() - startedAt).toFloat()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reset on each attach, so phases restart after a re-attach but carry on across visibility
        // changes.
        startedAt = SystemClock.uptimeMillis()
        if (isShown) ticker.start()
    }

    override fun onDetachedFromWindow() {
        ticker.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isShown) {
            // The isStarted check keeps start() from restarting an animator that is already
            // running.
            if (isAttachedToWindow && !ticker.isStarted) ticker.start()
        } else {
            ticker.cancel()
        }
    }

    /** Failure shake: a horizontal sine shake of the whole dial, decaying
     *  over 420 ms, fired on FAILED. */
    private var shakeOffset = 0f
    private var shakeAnim: ValueAnimator? = null

    private fun startShakeFlash() {
        shakeAnim?.cancel()
        shakeAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 420L
            interpolator = LinearInterpolator()
            addUpdateListener { a ->
                val decay = a.animatedValue as Float
                // Sine shake, amplitude scaled by the decay.
                shakeOffset =
                    sin(Math.PI.toFloat() * decay * 6f) * decay * dp(7f)
                invalidate()
            }
            start()
        }
    }

    /** Press-down ripple progress, 1 → 0. */
    private var pressRipple = 0f
    private var pressRippleAnim: ValueAnimator? = null
    /** Connect release flash, 1 → 0. */
    private var connectFlash = 0f
    private var connectFlashAnim: ValueAnimator? = null
    /** Intake 0→1 while the connect flash lands; 0 otherwise. */
    private var intake = 0f
    private var pressScale = 1f
    private val activityBounds = RectF()

    // Pre-allocated paints.
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Monospace timer text.
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        letterSpacing = 0.03f
    }
    private var coreCx = 0f
    private var coreCy = 0f
    private var coreR = 0f
    private val tailMatrix = Matrix()

    /** Per-state accent, cached on state change so onDraw does not
     *  re-resolve it. */
    private var cachedAccent = 0
    private var tailShader: SweepGradient? = null

    private fun rebuildAccentPaints() {
        cachedAccent = when (state) {
            State.DISCONNECTED -> palette.muted
            State.CONNECTING -> palette.primary
            State.CONNECTED -> palette.connected
            State.DEGRADED -> palette.amber
            State.FAILED -> palette.danger
        }
        // The cached tail holds the old accent colour, so it must be dropped here.
        tailShader = null // rebuilt at the next connecting-ring draw
        // Frosted accent-tinted core, per state: the fill carries the accent
        // faintly so the states don't look alike.
        val tint = ColorUtils.blendARGB(
            cachedAccent,
            palette.surface,
            fillBlend(),
        )
        coreFillTop = ColorUtils.blendARGB(tint, Color.WHITE, 0.14f)
        coreFillBottom = ColorUtils.blendARGB(tint, Color.BLACK, 0.08f)
    }
    private var coreFillTop = 0
    private var coreFillBottom = 0

    /**
     * This block must stay below the coreFillTop and coreFillBottom declarations. Initializers run
     * in source order, so if it came first, their "= 0" would wipe the colours set here.
     */
    init {
        isClickable = true
        isFocusable = true
        rebuildAccentPaints()
        contentDescription = Strings.t("Disconnected. Tap to connect.")
    }

    // ── Core geometry accessors (set in onSizeChanged) ──
    val coreCenterX: Float get() = coreCx
    val coreCenterY: Float get() = coreCy
    val coreRadius: Float get() = coreR

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val side = (dp(BASE_SIZE_DP) * sizeScale).roundToInt()
        val w = resolveSize(side, widthMeasureSpec)
        val h = resolveSize(side, heightMeasureSpec)
        // Forces a square even when the two specs resolve differently, so the dial stays circular.
        val s = minOf(w, h)
        setMeasuredDimension(s, s)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        coreCx = w / 2f
        coreCy = h / 2f
        // At full size, a 220 dp side gives a 66 dp core and an activity ring of radius about 88.4
        // dp.
        coreR = minOf(w, h) * 0.30f
        // The activity ring's centre line runs at 1.34× the core radius.
        val r = coreR * 1.34f // sits just outside the core
        activityBounds.set(coreCx - r, coreCy - r, coreCx + r, coreCy + r)
        tailShader = null // the cached tail is centred on the old size
    }

    private fun fillBlend(): Float = when (state) {
        State.DISCONNECTED -> 0.58f
        State.FAILED -> 0.60f
        else -> 0.26f
    }

    override fun onDraw(canvas: Canvas) {
        val t = elapsedMs()
        // Accent changes only on state change; never re-resolve it here.
        if (cachedAccent == 0) rebuildAccentPaints()

        // Press-scale easing: 0.965 pressed, 1.0 released.
        val targetPress = if (isPressed) 0.965f else 1f
        // Closes 30 % of the gap per draw, so the speed follows the frame rate. Pressing from 1.0
        // gives 0.9895 after one frame and about 0.9718 after three.
        pressScale += (targetPress - pressScale) * 0.30f

        canvas.save()
        canvas.translate(shakeOffset, 0f)
        canvas.scale(pressScale, pressScale, coreCx, coreCy)

        drawGlow(canvas, t)
        drawTrackRing(canvas)              // subtle spin-free base ring
        when (state) {
            State.DISCONNECTED -> Unit
            State.CONNECTING -> drawConnectingRing(canvas, t)
            State.CONNECTED -> drawConnectedRing(canvas, t)
            State.DEGRADED -> drawDegradedRing(canvas, t)
            State.FAILED -> drawFailedRing(canvas)
        }
        // The core breathes (1.0±k) per state.
        canvas.save()
        val breathe = breatheScale(t)
        canvas.scale(breathe, breathe, coreCx, coreCy)
        drawCoreDisc(canvas)
        drawPowerGlyph(canvas)
        canvas.restore()

        // Overlay layers, on top of the core.
        if (state == State.DISCONNECTED) drawIdleInvite(canvas, t)
        if (pressRipple > 0f) drawPressRipple(canvas)
        if (intake > 0f) drawIntake(canvas)
        if (state == State.CONNECTED) drawConnectedRipples(canvas, t)
        if (connectFlash > 0f) drawConnectFlash(canvas)

        canvas.restore()
    }

    /** Per-state breathing amplitude + period (sine). */
    private fun breatheScale(t: Float): Float {
        val (period, amp) = when (state) {
            State.DISCONNECTED -> 4200f to 0.025f
            State.CONNECTING -> 2200f to 0.035f
            State.CONNECTED, State.DEGRADED -> 3400f to 0.020f
            State.FAILED -> 4200f to 0.018f
        }
        val phase = (t / period) * 2f * PI.toFloat()
        return 1f + amp * sin(phase)
    }

    // ── Atmosphere ─────────────────────────────────────────────────────────

    private fun drawGlow(canvas: Canvas, t: Float) {
        val pulse = when (state) {
            State.DISCONNECTED -> 0.17f + 0.05f * pulse01(t, 4200f)
            // For example, connecting glow alpha swings between 0.30 and 0.42, which is 77 to 107
            // out of 255.
            State.CONNECTING -> 0.30f + 0.12f * pulse01(t, 1300f)
            State.CONNECTED -> 0.30f + 0.05f * pulse01(t, 3400f)
            State.DEGRADED -> 0.10f + 0.18f * pulse01(t, 1300f)
            State.FAILED -> 0.20f
        }
        // At 2.1× the core radius (138.6 dp at full size), the glow reaches past the view's 110 dp
        // half-side.
        val radius = coreR * 2.1f
        glowPaint.shader = RadialGradient(
            coreCx, coreCy, radius,
            ColorUtils.setAlphaComponent(cachedAccent, (255f * pulse).roundToInt()),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(coreCx, coreCy, radius, glowPaint)
    }

    private fun pulse01(t: Float, period: Float): Float =
        (sin(t / period * 2f * PI.toFloat()) + 1f) / 2f

    private fun drawTrackRing(canvas: Canvas) {
        // Resting surface ring — barely there.
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = width * 0.014f
        strokePaint.color = ColorUtils.blendARGB(palette.muted, palette.surface, 0.35f)
        // setColor also replaces the alpha, so alpha is always set after color throughout this
        // class.
        strokePaint.alpha = 115
        canvas.drawArc(activityBounds, 0f, 360f, false, strokePaint)
    }

    /** Connecting: the accent arc grows 0→360° from the top with real
     *  progress. Indeterminate (no percent known) spins a tapered 150° tail.
     *  Three beats ride the head. */
    private fun drawConnectingRing(canvas: Canvas, t: Float) {
        val stroke = width * 0.024f
        strokePaint.shader = null
        strokePaint.strokeWidth = stroke
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.color = cachedAccent
        strokePaint.alpha = 255
        val radius = activityBounds.width() / 2f
        val headAngle: Float
        // After the setter clamps, this only fails for -1.
        if (progressPercent in 0..100) {
            val sweep = 360f * progressPercent / 100f
            canvas.drawArc(activityBounds, -90f, sweep, false, strokePaint)
            headAngle = -90f + sweep
        } else {
            // Indeterminate: a 150° tail with a tapered alpha (transparent
            // tail → accent head), one turn per 1.4 s.
            val spin = (t / 1400f * 360f) % 360f
            // The -90° offset puts a spin of 0 at twelve o'clock.
            val tailStart = spin - 90f
            var tail = tailShader
            if (tail == null) {
                // Built at draw time, when coreCx/coreCy already hold the
                // real size.
                tail = SweepGradient(
                    coreCx, coreCy,
                    intArrayOf(Color.TRANSPARENT, cachedAccent),
                    floatArrayOf(0f, 150f / 360f),
                )
                tailShader = tail
            }
            tailMatrix.setRotate(tailStart, coreCx, coreCy)
            tail.setLocalMatrix(tailMatrix)
            strokePaint.shader = tail
            canvas.drawArc(activityBounds, tailStart, 150f, false, strokePaint)
            strokePaint.shader = null
            headAngle = tailStart + 150f
        }
        // Three beats at the head and 9°, 18° behind it, each smaller and
        // fainter (100 %, 65 %, 30 % alpha).
        val beats = floatArrayOf(headAngle, headAngle - 9f, headAngle - 18f)
        val beat = ColorUtils.blendARGB(cachedAccent, Color.WHITE, 0.45f)
        for (i in beats.indices) {
            val a = Math.toRadians(beats[i].toDouble())
            val x = coreCx + cos(a).toFloat() * radius
            val y = coreCy + sin(a).toFloat() * radius
            val factor = 1f - 0.35f * i
            fillPaint.shader = null
            fillPaint.color = beat
            fillPaint.alpha = (255f * factor).roundToInt().coerceAtLeast(0)
            canvas.drawCircle(x, y, dp(3.2f) * (1f - 0.22f * i), fillPaint)
        }
    }

    /** Connected: a steady ring with one highlight arc orbiting it and a
     *  fainter trailing arc. */
    private fun drawConnectedRing(canvas: Canvas, t: Float) {
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = width * 0.024f
        strokePaint.color = cachedAccent
        // Draw-time clock only drives the orbiting highlight; alpha is static.
        strokePaint.alpha = 195
        canvas.drawArc(activityBounds, 0f, 360f, false, strokePaint)
        // One soft orbiting highlight, one turn per 5.2 s.
        val head = (t / 5200f * 360f) % 360f
        strokePaint.color = ColorUtils.blendARGB(cachedAccent, Color.WHITE, 0.55f)
        strokePaint.alpha = 225
        canvas.drawArc(activityBounds, head, 32f, false, strokePaint)
        // Faint trailing arc.
        strokePaint.alpha = 150
        canvas.drawArc(activityBounds, 180f - head * 0.6f, 20f, false, strokePaint)
    }

    /** Degraded: single amber ring pulsing between alpha 120 and 220. */
    private fun drawDegradedRing(canvas: Canvas, t: Float) {
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = width * 0.024f
        strokePaint.color = cachedAccent
        // pulse01 maps sin to 0..1, so alpha stays within 120..220, one cycle every 0.9 s.
        val breathe = 120f + 100f * pulse01(t, 900f)
        strokePaint.alpha = breathe.roundToInt()
        canvas.drawArc(activityBounds, 0f, 360f, false, strokePaint)
    }

    /** Failed: one steady ring in the danger tone. */
    private fun drawFailedRing(canvas: Canvas) {
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = width * 0.024f
        strokePaint.color = cachedAccent
        strokePaint.alpha = 210
        canvas.drawArc(activityBounds, 0f, 360f, false, strokePaint)
    }

    // ── Overlay layers ─────────────────────────────────────────────────────

    /** Intake: ring scale 2.1→1.04 with a thickness/alpha ramp —
     *  compression onto the core. */
    private fun drawIntake(canvas: Canvas) {
        val p = intake
        val ease = p * p * p
        // With the cubic ease the ring barely moves early: at p = 0.5, k ≈ 1.97, and it reaches
        // 1.04 only at p = 1.
        val k = 2.1f - 1.06f * ease
        // (p·5) capped at 1 fades the ring in over the first 20 % of the intake.
        val alpha = (0.12f + 0.55f * ease) * (p * 5f).coerceAtMost(1f)
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.color = ColorUtils.blendARGB(cachedAccent, Color.WHITE, 0.4f)
        strokePaint.alpha = (alpha * 255f).roundToInt()
        strokePaint.strokeWidth = dp(1.6f) + dp(1.6f) * ease
        canvas.drawCircle(coreCx, coreCy, coreR * k, strokePaint)
    }

    /** Connected: two rings expanding out of the core, staggered by half of
     *  a 2.6 s cycle, thinning and fading as they grow. */
    private fun drawConnectedRipples(canvas: Canvas, t: Float) {
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        val ripple = ColorUtils.blendARGB(cachedAccent, Color.WHITE, 0.2f)
        for (i in 0 until 2) {
            // The 1300 ms offset puts the second ring half a cycle behind the first.
            val p = ((i * 1300f + t) % 2600f) / 2600f
            val k = 1.05f + 0.55f * p
            val alpha = (1f - p) * (1f - p) * 0.5f
            // Alpha is (1-p)²·0.5, so rings past p ≈ 0.86 are skipped as invisible.
            if (alpha <= 0.01f) continue
            strokePaint.color = ripple
            strokePaint.alpha = (alpha * 255f).roundToInt()
            strokePaint.strokeWidth = width * 0.022f * (1f - p * 0.6f)
            canvas.drawCircle(coreCx, coreCy, coreR * k, strokePaint)
        }
    }

    /** Press-down ring: an accent ring expanding from the core edge out to
     *  1.7× the core radius while fading. */
    private fun drawPressRipple(canvas: Canvas) {
        val p = pressRipple                      // 1 → 0 over 0.42 s
        val k = 1.0f + (1f - p) * 0.7f
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.color = ColorUtils.blendARGB(cachedAccent, Color.WHITE, 0.5f)
        strokePaint.alpha = (p * 170f).roundToInt()
        strokePaint.strokeWidth = dp(2.5f)
        canvas.drawCircle(coreCx, coreCy, coreR * k, strokePaint)
    }

    /** Connect release: an expanding, fading accent ring burst. */
    private fun drawConnectFlash(canvas: Canvas) {
        val p = connectFlash                     // 1 → 0 over 0.76 s
        val mix = (1f - p) * (1f - p)
        // The ring grows from 1.0× to 1.9× the core radius, fast at first because mix is quadratic
        // in (1-p).
        val k = 1.0f + 0.9f * mix
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.color = ColorUtils.blendARGB(cachedAccent, Color.WHITE, 0.35f)
        strokePaint.alpha = (connectFlash * 200f).roundToInt()
        strokePaint.strokeWidth = dp(3f)
        canvas.drawCircle(coreCx, coreCy, coreR * k, strokePaint)
        // A second, softer wavefront.
        val p2 = ((connectFlash * 1.4f) - 0.4f).coerceIn(0f, 1f)
        if (p2 > 0f) {
            val k2 = 1.0f + 1.5f * (1f - p2)
            strokePaint.alpha = (140 * p2).roundToInt()
            strokePaint.strokeWidth = dp(2f)
            canvas.drawCircle(coreCx, coreCy, coreR * k2, strokePaint)
        }
    }

    private fun startConnectFlash(delayMs: Long) {
        connectFlashAnim?.cancel()
        // The delay first lands the intake (values climb 0→1 over it,
        // driving the compression), then the release flash runs 1→0.
        val total = delayMs + 760f
        // The animated value runs in milliseconds. With a 560 ms delay, total is 1320: intake
        // climbs 0→1 over the first 560 ms, then the flash falls 1→0 over the last 760 ms.
        connectFlashAnim = ValueAnimator.ofFloat(0f, total).apply {
            duration = total.toLong()
            interpolator = LinearInterpolator()
            addUpdateListener { a ->
                val v = a.animatedValue as Float
                // With a delay of 0 this branch never runs, because v starts at 0. That keeps v /
                // delayMs from dividing by zero, and intake stays 0 while the flash starts at 1
                // right away.
                if (v < delayMs) {
                    intake = v / delayMs
                    connectFlash = 0f
                } else {
                    intake = 0f
                    connectFlash = 1f - (v - delayMs) / 760f
                }
                invalidate()
            }
            start()
        }
    }

    /** Starts the press-down ring: 1→0 over 420 ms. */
    private fun startPressRipple() {
        pressRippleAnim?.cancel()
        pressRippleAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 420L
            interpolator = LinearInterpolator()
            addUpdateListener { a ->
                pressRipple = a.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun setPressed(pressed: Boolean) {
        // Press-down starts the ripple ring.
        if (pressed && !isPressed) startPressRipple()
        super.setPressed(pressed)
        invalidate()
    }

    /** Idle invite: one soft ring 1.04→1.46 (0.42× travel),
     *  alpha 0.30 → 0.00 ease-out quadratic, 3.8 s linear. */
    private fun drawIdleInvite(canvas: Canvas, t: Float) {
        // Alpha falls to 0.01 at p ≈ 0.82, so the remaining ~0.7 s of each 3.8 s cycle draws
        // nothing.
        val p = (t % 3800f) / 3800f
        val alpha = (1f - p) * (1f - p) * 0.30f
        if (alpha <= 0.01f) return
        val k = 1.04f + p * 0.42f
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.color = ColorUtils.blendARGB(palette.neonBlue, Color.WHITE, 0.2f)
        strokePaint.alpha = (alpha * 255f).roundToInt()
        strokePaint.strokeWidth = width * 0.012f
        canvas.drawCircle(coreCx, coreCy, coreR * k, strokePaint)
    }

    // ── Core + glyph ───────────────────────────────────────────────────────

    /** A frosted accent-tinted glass disc in front of the ring, edged in the
     *  state colour. */
    private fun drawCoreDisc(canvas: Canvas) {
        // Tinted glass volume: a vertical light→shade over the
        // accent-blended fill, a bright sheen dome on the upper half and a
        // shade on the lower rim.
        fillPaint.shader = LinearGradient(
            coreCx, coreCy - coreR, coreCx, coreCy + coreR,
            coreFillTop, coreFillBottom,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(coreCx, coreCy, coreR, fillPaint)
        fillPaint.shader = null
        // Glass sheen dome — a circle squashed into an ellipse by the canvas.
        canvas.save()
        // Scaling about the sheen centre keeps that centre fixed while the circle flattens into an
        // ellipse.
        canvas.scale(1f, 0.62f, coreCx, coreCy - coreR * 0.42f)
        sheenPaint.shader = RadialGradient(
            coreCx, coreCy - coreR * 0.42f, coreR * 0.95f,
            ColorUtils.setAlphaComponent(Color.WHITE, 95),
            Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(coreCx, coreCy - coreR * 0.42f, coreR * 0.95f, sheenPaint)
        canvas.restore()
        // Lower-rim shade anchors the volume.
        canvas.save()
        canvas.scale(1f, 0.6f, coreCx, coreCy + coreR * 0.55f)
        sheenPaint.shader = RadialGradient(
            coreCx, coreCy + coreR * 0.55f, coreR * 0.9f,
            ColorUtils.setAlphaComponent(Color.BLACK, 55),
            Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(coreCx, coreCy + coreR * 0.55f, coreR * 0.9f, sheenPaint)
        canvas.restore()
        // Rim stroke just inside the disc edge.
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.strokeWidth = coreR * 0.045f
        // Accent rim, blended halfway toward neon blue while disconnected.
        strokePaint.color = if (state == State.DISCONNECTED) {
            ColorUtils.blendARGB(cachedAccent, palette.neonBlue, 0.50f)
        } else {
            cachedAccent
        }
        strokePaint.alpha = 235
        // Pulling the radius in by half the stroke keeps the whole rim inside the disc.
        canvas.drawCircle(coreCx, coreCy, coreR - strokePaint.strokeWidth / 2f, strokePaint)
    }

    /** Power glyph: open 290° arc (gap at top) + stem. Accent-tinted per
     *  state, ink while disconnected; a faint wider glow arc behind it when
     *  not disconnected. */
    private fun drawPowerGlyph(canvas: Canvas) {
        val r = coreR * 0.43f
        val color = if (state == State.DISCONNECTED) {
            // Ink pulled 12 % toward muted.
            ColorUtils.blendARGB(palette.ink, palette.muted, 0.12f)
        } else {
            ColorUtils.blendARGB(cachedAccent, Color.WHITE, 0.25f)
        }
        strokePaint.shader = null
        strokePaint.strokeCap = Paint.Cap.ROUND
        // Stroke width ∝ the glyph radius.
        val sw = 0.22f * r
        strokePaint.strokeWidth = sw
        strokePaint.color = color
        strokePaint.alpha = 255
        val cy = coreCy - coreR * 0.0f
        val oval = RectF(coreCx - r, cy - r, coreCx + r, cy + r)
        if (state != State.DISCONNECTED) {
            // Faint wide glow arc under the main arc.
            strokePaint.alpha = 60
            strokePaint.strokeWidth = 0.52f * r
            // The arc starts at -55° and sweeps 290°, ending at 235°. That leaves a 70° gap
            // centred at the top (-90°).
            canvas.drawArc(oval, -90f + 35f, 290f, false, strokePaint)
            strokePaint.alpha = 255
            strokePaint.strokeWidth = sw
        }
        canvas.drawArc(oval, -90f + 35f, 290f, false, strokePaint)
        // The stem runs from 1.28r to 0.12r above the centre, through the arc's top gap.
        val top = cy - 1.28f * r
        val bottom = cy - 0.12f * r
        canvas.drawLine(coreCx, top, coreCx, bottom, strokePaint)
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density

    companion object {
        private const val BASE_SIZE_DP = 220f
        private const val TICK_MS = 1000L
        /**
         * Matches the lower clamp applied in the sizeScale setter.
         */
        const val MIN_SIZE_SCALE = 0.72f
    }
}
