/*
 * Draws a bottom-tab icon on a 24 by 24 unit grid scaled to the view, stroking the outline that
 * icon selects: 0 home, 1 clipboard, 2 wallet, 3 person.
 */
package com.teltania.surveyors

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Bottom-tab line icon drawn as one of several rounded outline shapes in a chosen color.
 */
internal class NavIcon(context: Context, private val icon: Int, private val color: Int) :
    View(context) {
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        c.save()
        // Width and height scale separately, so a 48 by 24 pixel view draws every shape twice as
        // wide as it is tall. Keep the view square to avoid distortion.
        c.scale(width / 24f, height / 24f)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = this@NavIcon.color
            style = Paint.Style.STROKE
            // The stroke width is in grid units, so the lines thicken as the view grows.
            strokeWidth = 1.7f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Any icon value outside 0 to 3 matches no branch and leaves the view blank.
        when (icon) {
            // Home
            0 -> {
                val h = Path().apply {
                    moveTo(3f, 10f); lineTo(12f, 3f); lineTo(21f, 10f); lineTo(21f, 21f)
                    lineTo(15f, 21f); lineTo(15f, 14f); lineTo(9f, 14f); lineTo(9f, 21f); lineTo(3f, 21f); close()
                }
                c.drawPath(h, p)
            }
            // Clipboard with lines
            1 -> {
                c.drawRoundRect(5f, 4f, 20f, 22f, 2f, 2f, p)
                c.drawRoundRect(9f, 2f, 16f, 6f, 1f, 1f, p)
                c.drawLine(9f, 11f, 16f, 11f, p)
                c.drawLine(9f, 16f, 16f, 16f, p)
            }
            // Wallet
            2 -> {
                c.drawRoundRect(3f, 6f, 21f, 20f, 3f, 3f, p)
                c.drawLine(5f, 6f, 18f, 3f, p)
                c.drawRoundRect(15f, 10f, 22f, 16f, 1f, 1f, p)
                c.drawPoint(18f, 13f, p)
            }
            // Person
            3 -> {
                c.drawCircle(12f, 7f, 4f, p)
                // The arc's box reaches y 29, below the grid, but only its upper half from 180 to
                // 360 degrees is drawn. Centred at (12, 21) with radius 8, it gives shoulders from
                // y 13 to 21.
                c.drawArc(4f, 13f, 20f, 29f, 180f, 180f, false, p)
            }
        }
        c.restore()
    }
}
