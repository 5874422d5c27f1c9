/*
 * Holds an ARIMAModel together with an MSE value and a forecast vector.
 */
package com.skt.metis.algs.forecast.vo

import org.apache.spark.mllib.linalg.{Vector => SV}

import com.skt.metis.algs.forecast.ARIMAModel

case class ARIMAVO (model: ARIMAModel, MSE: Double, forecast: SV)
