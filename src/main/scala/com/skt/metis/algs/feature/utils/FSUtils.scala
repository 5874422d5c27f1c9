package com.skt.metis.algs.feature.utils

import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.rdd.RDD

/**
  * Helpers shared by the mutual information feature selectors (MIQFS, MRMRFS, JMIFS)
  */
object FSUtils {

  /**
    * Transpose a row-oriented RDD
    *
    * @param rows one vector per data point
    * @return one vector per feature, rows in feature order and values in point order
    */
  def rddTranspose(rows: RDD[Vector]): RDD[Vector] = {
    rows.zipWithIndex.flatMap { case (v, j) =>
      v.toArray.zipWithIndex.map { case (x, i) => (i, (j, x)) }
    }.groupByKey().sortByKey().map { case (_, values) =>
      Vectors.dense(values.toArray.sortBy(_._1).map(_._2))
    }
  }

  /**
    * Scale each row to [0, 1] by its own min and max
    *
    * @param rows vectors to be scaled
    * @return scaled vectors
    */
  def normalizeToUnitT(rows: RDD[Vector]): RDD[Vector] = {
    rows.map { v =>
      val arr = v.toArray
      val min = arr.min
      val max = arr.max
      Vectors.dense(arr.map(x => (x - min) / (max - min)))
    }
  }

  /**
    * Map each value of [0, 1] to its equal-width bin, numbered 1 to bins
    * (0.0 -> 1, 1.0 -> bins)
    *
    * @param rows vectors of values in [0, 1]
    * @param bins number of bins
    * @return bin numbers
    */
  def discretizeVector(rows: RDD[Vector], bins: Int): RDD[Array[Int]] = {
    rows.map(_.toArray.map(x => math.min((x * bins).toInt + 1, bins)))
  }
}
