package com.skt.metis.algs.feature.utils

import breeze.linalg.DenseVector
import org.apache.spark.mllib.feature.VectorTransformer
import org.apache.spark.mllib.linalg.{Vector, Vectors}

/**
  * Scaler customization
  *
  */
class Scaler(private[this] val t: String) extends VectorTransformer {
  /**
    * t is the scaler method. Currently only "flat"
    */
  def this() = this("flat")

  /**
    * flat scaler
    */
  override def transform(vector: Vector): Vector = t match {
    case "flat" =>
      val valueMin = breeze.linalg.min(vector.toArray)
      val valueMax = breeze.linalg.max(vector.toArray)
      // Dividing by the largest absolute value keeps signs and maps into [-1, 1]; (-4, 2) becomes
      // (-1, 0.5).
      val unsignedMax = breeze.linalg.max(breeze.numerics.abs(valueMin), breeze.numerics.abs(valueMax))
      // An all-zero vector is left as it is.
      Vectors.dense((DenseVector(vector.toArray) :/ DenseVector.fill(vector.toArray.length) {if (unsignedMax == 0) 1.0 else unsignedMax}).toArray)
  }
}
