package icu.shard.vps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Barra de teclas virtuales configurable, renderizada a partir del JSON de perfil.
 *
 * El layout es un grid de tamaño FIJO en celdas (cols x rows); cada tecla ocupa
 * w x h celdas a partir de (x, y). Las celdas sin definir quedan vacías — distribución
 * libre. Los tamaños de TEXTO no dependen del ancho: cada tecla auto-encoge (autoSize)
 * su texto para entrar en su caja. Puede paginarse por swipe horizontal. Los
 * modificadores se reflejan con setModifiers.
 */
class KeyBarView(context: Context, private val onKey: (String) -> Unit) :
    LinearLayout(context) {

    private data class Key(val label: String, val id: String, val x: Int, val y: Int, val w: Int, val h: Int)

    private val grid = Grid(context)           // cuadrícula de teclas
    private val keyViews = mutableMapOf<String, TextView>()
    private var cols = 10
    private var rows = 2
    private var pages: List<List<Key>> = emptyList()
    private var page = 0

    private val dots = DotsView(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(COLOR_PANEL)
        setPadding(dp(4), dp(5), dp(4), dp(4))
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        // La cuadrícula ocupa TODO el ancho. El swipe para paginar se detecta en
        // onInterceptTouchEvent, así que no hace falta un contenedor extra.
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Indicador de páginas debajo de la cuadrícula (solo se nota si hay >1).
        addView(dots, LayoutParams(LayoutParams.MATCH_PARENT, dp(9)))
    }

    /** Parsea el JSON del perfil y reconstruye la barra. Ignora datos inválidos. */
    fun applyLayout(json: String) {
        val root = try { JSONObject(json) } catch (_: Exception) { return }
        val c = root.optInt("cols", 10).coerceIn(4, 14)
        val r = root.optInt("rows", 2).coerceIn(1, 3)
        val pagesArr = root.optJSONArray("pages") ?: return

        val parsed = mutableListOf<List<Key>>()
        for (p in 0 until pagesArr.length()) {
            val keysArr = pagesArr.optJSONArray(p) ?: continue
            val keys = mutableListOf<Key>()
            for (i in 0 until keysArr.length()) {
                val k = keysArr.optJSONObject(i) ?: continue
                val id = k.optString("id")
                if (id.isEmpty()) continue
                keys.add(
                    Key(
                        label = k.optString("label", id),
                        id = id,
                        x = k.optInt("x"),
                        y = k.optInt("y"),
                        w = k.optInt("w", 1).coerceAtLeast(1),
                        h = k.optInt("h", 1).coerceAtLeast(1),
                    )
                )
            }
            parsed.add(keys)
        }
        if (parsed.isEmpty()) return
        cols = c; rows = r; pages = parsed
        if (page >= pages.size) page = 0
        renderPage()
    }

    private fun renderPage() {
        grid.removeAllViews()
        keyViews.clear()
        if (pages.isEmpty()) return

        grid.cols = cols
        grid.rows = rows
        for (key in pages[page]) {
            val view = buildKey(key)
            keyViews[key.id] = view
            grid.addView(view, Grid.Span(key.x, key.y, key.w, key.h))
        }
        dots.current = page
        dots.total = pages.size
        dots.invalidate()
        grid.requestLayout()
    }

    /** Avanza a otra página (delta = +1/-1), girando en los bordes. */
    private fun turn(delta: Int) {
        if (pages.size < 2) return
        page = ((page + delta) % pages.size + pages.size) % pages.size
        renderPage()
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    // --- Gesto: paginar deslizando a izquierda/derecha sobre las teclas ---
    // Se intercepta en la barra entera porque las teclas con onClick consumen los
    // toques. ACTION_DOWN guarda el punto; si el desplazamiento horizontal supera el
    // umbral, se roba el gesto y se cambia de página en vez de pulsar la tecla.
    private var downX = 0f
    private var downY = 0f
    private var swiping = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; swiping = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (Math.abs(dx) > slop * 2 && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true
                    return true // robar el gesto
                }
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; return true }
            // Sin tecla bajo el dedo no hay intercepción: el swipe se detecta aquí.
            MotionEvent.ACTION_MOVE -> onInterceptTouchEvent(ev)
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                if (swiping && Math.abs(dx) > dp(36)) turn(if (dx < 0) 1 else -1)
                swiping = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> { swiping = false; return true }
        }
        return swiping
    }

    private fun buildKey(key: Key): TextView = TextView(context).apply {
        text = key.label
        gravity = Gravity.CENTER
        setTextColor(COLOR_TEXT)
        isFocusable = false
        isFocusableInTouchMode = false
        isAllCaps = false                 // no mostrar las etiquetas en MAYÚSCULAS
        maxLines = 1
        // Encoge el TEXTO si no cabe en la caja de la tecla (7–13 sp).
        setAutoSizeTextTypeUniformWithConfiguration(7, 13, 1, TypedValue.COMPLEX_UNIT_SP)
        background = face(COLOR_FACE)
        setPadding(dp(3), dp(2), dp(3), dp(2))
        setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            onKey(key.id)
        }
    }

    /** Refleja el estado de los modificadores (resaltado dorado si están activos). */
    fun setModifiers(ctrl: Boolean, alt: Boolean, shift: Boolean) {
        paint("mod:ctrl", ctrl)
        paint("mod:alt", alt)
        paint("mod:shift", shift)
    }

    private fun paint(id: String, on: Boolean) {
        val view = keyViews[id] ?: return
        view.background = face(if (on) COLOR_ACCENT else COLOR_FACE)
        view.setTextColor(if (on) COLOR_TEXT_ACTIVE else COLOR_TEXT)
    }

    private fun face(color: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(7).toFloat()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // Puntitos del indicador de página (página activa en acento). Fuera del
    // grid para NO contar como celda/fila.
    private class DotsView(context: Context) : View(context) {
        var total = 1
        var current = 0
        private val density = context.resources.displayMetrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            if (total < 2) return
            val r = 1.6f * density
            val gap = 7f * density
            val startX = width / 2f - (total - 1) * gap / 2f
            val cy = height / 2f
            for (i in 0 until total) {
                paint.color = if (i == current) COLOR_ACCENT else COLOR_FACE_LIGHT
                canvas.drawCircle(startX + i * gap, cy, r, paint)
            }
        }
    }

    /**
     * ViewGroup con celdas FIJAS (cols x rows) de 38dp de alto; cada tecla ocupa
     * w x h celdas desde (x, y), separadas por un hueco de 3dp. Sin scroll.
     */
    private class Grid(context: Context) : ViewGroup(context) {
        var cols = 10
        var rows = 2
        private val gap = (3 * context.resources.displayMetrics.density).toInt()
        private val cellH = (38 * context.resources.displayMetrics.density).toInt()

        class Span(val x: Int, val y: Int, val w: Int, val h: Int) :
            ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

        override fun generateDefaultLayoutParams(): Span = Span(0, 0, 1, 1)
        override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is Span

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // El hueco se suma al ancho para que la última celda llegue al borde.
            val cellW = (w + gap).toFloat() / cols
            for (i in 0 until childCount) {
                val c = getChildAt(i)
                val s = c.layoutParams as Span
                val cw = (s.w * cellW - gap).toInt()           // w>1: la tecla abarca varias celdas
                val ch = cellH * s.h - gap
                c.measure(
                    MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY),
                )
            }
            setMeasuredDimension(w, cellH * rows)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val cellW = (r - l + gap).toFloat() / cols
            for (i in 0 until childCount) {
                val c = getChildAt(i)
                val s = c.layoutParams as Span
                val left = (s.x * cellW).toInt()
                val top = cellH * s.y
                c.layout(left, top, left + c.measuredWidth, top + c.measuredHeight)
            }
        }
    }

    companion object {
        // Paleta: tinta profunda + dorado.
        private val COLOR_PANEL = Color.parseColor("#12141a")
        private val COLOR_FACE = Color.parseColor("#1c2029")
        private val COLOR_FACE_LIGHT = Color.parseColor("#3a4152")  // punto inactivo
        private val COLOR_ACCENT = Color.parseColor("#C9A96A")
        private val COLOR_TEXT = Color.parseColor("#d8dee9")
        private val COLOR_TEXT_ACTIVE = Color.parseColor("#08090c")
    }
}
