/*
 * Converts selected DataFrame columns holding arrays of doubles into MLlib RDDs of dense vectors,
 * either alone, labeled or keyed by a string column. It also builds a DataFrame from response
 * entities.
 */
package com.skt.metis.util

import com.skt.metis.entity.ResponseEntity
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.collection.mutable.WrappedArray

object Converters {

  def DFtoRDD(df: DataFrame, features: String): RDD[Vector] = {
    df.select(features)
      .rdd.map { x =>
      Vectors.dense(x.getAs[WrappedArray[Double]](0).toArray)
    }
  }

  def DFtoRDD(df: DataFrame, label: String, features: String): RDD[LabeledPoint] = {
    df.select(label, features)
      .rdd.map { x =>
      // The label column must hold strings that parse as doubles, so "1" becomes 1.0; a
      // non-numeric string throws NumberFormatException when the RDD is evaluated.
      new LabeledPoint(x.getString(0).toDouble, Vectors.dense(x.getAs[WrappedArray[Double]](1).toArray))
    }
  }

  def DFtoRDD(df: DataFrame, key: String, values: String, primitive: Boolean): RDD[(String, Vector)] = {
    df.select(key, values)
      .rdd
      .map { row: Row  =>
        val key = row.getString(0)
        val features = row.getAs[WrappedArray[Double]](1)

        (key, Vectors.dense(features.toArray))
      }
  }

  def ResToDF(spark: SparkSession, responseEntities: Array[ResponseEntity]): DataFrame = {
    spark.createDataFrame(responseEntities)
  }
}
