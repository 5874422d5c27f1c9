package com.skt.metis.algs.feature.utils

import breeze.linalg.{DenseVector, sum}
import org.apache.spark.mllib.linalg.Vector

/**
  * Transformation from continuous values to categorical values
  *
  */
class Discretizer(private[this] val t: String,
                  private[this] val level: Int,
                  private[this] val threshold: Double) extends Vec2ArrayTransformer {
  /**
    * t is the transform method ("binned", "cateogized", and "goodorbad")
    */
  def this() = this("binned", 0, 0.0)

  /**
    * @param t "binned" or "cateogized"
    * @param level Required for "binned" option only
    */
  def this(t: String, level: Int) = this(t, level, 0.0)

  /**
    * @param t "goodorbad"
    * @param threshold Required for "goodorbad" option only
    */
  def this(t: String, threshold: Double) = this(t, 0, threshold)

  /**
    * binned transformer
    * (1, 5, 2, 3, 12, 6, 8, 9, 2.5, 7, 10) -> sorted
    * (1, 2, 2.5, 3, 5, 6, 7, 8, 9, 10, 12) -> binned(3)
    * thresholds (2.5, 6, 9) -> count of thresholds below each value
    * (0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3)
    */
  override def transform(vector: Vector): Array[Int] = t match {

    case "binned" =>
      val sorted_vec = DenseVector(vector.toArray.sortWith(_ < _))
      // Cut positions are every (length / level)-th sorted element, using integer division; with
      // 11 values and level 3 the indices are 3, 6, 9, giving cuts 2.5, 6, 9. Level 0 has no cuts.
      val bin_level = DenseVector[Int]((1 to level).toArray) * (sorted_vec.length/math.max(level, 1))
      val pos = bin_level.map((x:Int) => sorted_vec(x-1))

      // Each code counts the cuts strictly below the value, so codes run 0 to level and a value
      // equal to a cut stays in the lower bin.
      vector.toArray
        .map((x:Double) => sum((DenseVector.fill(level){x} :> pos).toArray.map(x => if (x) 1 else 0)))

    /**
      * categorizer
      */
    case "cateogized" =>
      // Codes follow first-occurrence order, 0 to distinct count minus one.
      val distValArray = vector.toArray.distinct
      val valueMap = distValArray.toList.zipWithIndex.toMap

      vector.toArray.map(valueMap(_))

    /**
      * threshold transformer
      */
    case "goodorbad" =>
      // A value equal to the threshold maps to 0.
      vector.toArray.map((x:Double) => if (x <= threshold) 0 else 1)
  }
}
