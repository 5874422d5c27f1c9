/*
 * Holds a HoltWintersModel together with an SSE value and a forecast vector.
 */
package com.skt.metis.algs.forecast.vo

import org.apache.spark.mllib.linalg.{Vector => SV}

import com.skt.metis.algs.forecast.HoltWintersModel

case class HoltWintersVO(model: HoltWintersModel, SSE: Double, forecast: SV)
