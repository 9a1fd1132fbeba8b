/*
 * Component-wise arithmetic for PointF. Each operator returns a new PointF, and width and height
 * read x and y, so times scales each axis separately.
 */
package jp.pelleria.extensions

import android.graphics.PointF

val PointF.width get() = this.x
val PointF.height get() = this.y

operator fun PointF.plus(pointF: PointF) =
    PointF(this.x + pointF.x, this.y + pointF.y)

operator fun PointF.minus(pointF: PointF) =
    PointF(this.x - pointF.x, this.y - pointF.y)

operator fun PointF.times(pointF: PointF) =
    PointF(this.x * pointF.x, this.y * pointF.y)
