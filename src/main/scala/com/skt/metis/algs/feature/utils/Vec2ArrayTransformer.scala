/*
 * Turns vectors into integer arrays, with the RDD overload applying the per-vector transform to
 * each element.
 */
package com.skt.metis.algs.feature.utils

import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.rdd.RDD

trait Vec2ArrayTransformer extends Serializable {

  def transform(vector: Vector): Array[Int]

  def transform(data: RDD[Vector]): RDD[Array[Int]] = {
    // The closure captures this, which is why the trait is Serializable.
    data.map(x => this.transform(x))
  }

}
