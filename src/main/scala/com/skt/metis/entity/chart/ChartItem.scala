/*
 * One named chart series with a mode, coordinate arrays, per-point labels and nested descriptions,
 * each defaulting to null.
 */
package com.skt.metis.entity.chart

case class ChartItem(
                name: String, mode: String,
                x: Array[Double] = null, y: Array[Double] = null, z: Array[Double] = null,
                text: Array[String] = null, desc: Array[Array[String]] = null) {

    /**
     * All three auxiliary constructors leave z null, and this one also leaves y null, for
     * single-axis series.
     */
    def this(key:String, mode: String, x: Array[Double], text: Array[String]) =
        this(key, mode, x, null, null, text, null)

    def this(key:String, mode: String, x: Array[Double], y: Array[Double], text: Array[String]) =
        this(key, mode, x, y, null, text, null)

    def this(key:String, mode: String, x: Array[Double], y: Array[Double], text: Array[String], desc: Array[Array[String]]) =
        this(key, mode, x, y, null, text, desc)

}
