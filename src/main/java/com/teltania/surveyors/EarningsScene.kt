package com.teltania.surveyors

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Earnings hero: a surveyor holding a checklist, beside a coin and a check badge. */
class EarningsScene(context: Context) : View(context) {
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        c.save()
        // Drawing coordinates are in a fixed 140 by 155 design box; scaling maps them to the view
        // size, e.g. a 280 px wide view doubles every x.
        c.scale(width / 140f, height / 155f)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val teal = Color.rgb(15, 118, 110)
        val deepTeal = Color.rgb(16, 78, 73)
        val skin = Color.rgb(137, 81, 53)
        val orange = Color.rgb(249, 115, 22)

        // Soft warm background glow
        p.color = Color.rgb(255, 243, 232)
        // Drawn first so every later shape paints over this glow.
        c.drawCircle(75f, 77f, 63f, p)

        // Small pale accent circle
        p.color = Color.rgb(231, 244, 241)
        c.drawCircle(24f, 36f, 16f, p)

        // ── Surveyor ──
        // legs
        p.color = deepTeal
        c.drawRoundRect(23f, 105f, 41f, 153f, 7f, 7f, p)
        c.drawRoundRect(48f, 105f, 66f, 153f, 7f, 7f, p)
        // body
        p.color = teal
        // Body outline: curved shoulders down to a flat hem at y 116, overlapping the tops of the
        // legs at 105.
        val body = Path().apply {
            moveTo(27f, 65f); quadTo(14f, 71f, 17f, 116f); lineTo(72f, 116f); quadTo(74f, 77f, 60f, 65f); close()
        }
        c.drawPath(body, p)
        // neck and head
        p.color = skin
        // Neck is drawn before the head so the oval covers its top edge.
        c.drawRoundRect(37f, 52f, 50f, 72f, 5f, 5f, p)
        c.drawOval(26f, 23f, 62f, 62f, p)
        // hair
        p.color = Color.rgb(34, 32, 33)
        val hair = Path().apply {
            moveTo(26f, 42f); lineTo(25f, 29f); quadTo(34f, 13f, 53f, 22f); quadTo(66f, 25f, 62f, 43f)
            lineTo(55f, 31f); lineTo(34f, 32f); close()
        }
        c.drawPath(hair, p)

        // ── Clipboard ──
        p.color = deepTeal
        c.drawRoundRect(67f, 52f, 110f, 105f, 7f, 7f, p)
        // Paper sheet
        p.color = Color.WHITE
        c.drawRoundRect(72f, 58f, 105f, 98f, 3f, 3f, p)
        // Ticked rows, each with a grey line beside it
        p.color = teal
        p.strokeWidth = 2f
        // Each pass draws a two-segment tick at rows 69, 80 and 91, then a grey line to its right.
        for (y in listOf(69f, 80f, 91f)) {
            c.drawLine(77f, y, 81f, y + 3f, p)
            c.drawLine(81f, y + 3f, 85f, y - 3f, p)
            p.color = Color.rgb(216, 222, 232)
            c.drawLine(90f, y, 100f, y, p)
            // Colour is reset to teal so the next row's tick is not drawn grey.
            p.color = teal
        }
        // Hand holding the clipboard
        p.color = skin
        // Drawn after the clipboard so the hand overlaps its left edge.
        c.drawRoundRect(49f, 82f, 78f, 94f, 6f, 6f, p)

        // ── Coin beside the surveyor ──
        p.color = Color.rgb(183, 121, 31)
        // Coin is built bottom-up: rim, then side, then the top oval, so each layer covers the one
        // below.
        c.drawOval(91f, 129f, 132f, 141f, p) // shadow rim
        p.color = orange
        c.drawRoundRect(91f, 117f, 132f, 133f, 5f, 5f, p) // coin side
        p.color = Color.rgb(255, 206, 122)
        c.drawOval(91f, 112f, 132f, 125f, p) // coin top
        // check badge
        p.color = orange
        c.drawCircle(115f, 38f, 16f, p)
        p.color = Color.WHITE
        // Stroke style is set only here, for the tick; all earlier shapes are filled.
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2.5f
        val tick = Path().apply { moveTo(108f, 38f); lineTo(113f, 43f); lineTo(122f, 33f) }
        c.drawPath(tick, p)
        // Restores the unscaled canvas saved before drawing.
        c.restore()
    }
}
