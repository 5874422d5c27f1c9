/*
 * Converts Spark MLlib matrices and DataFrame columns into RDDs of vectors or labeled points, and
 * standardizes labeled points to zero mean and unit variance. The matrix converters all cut the
 * column-major value array into columns of numRows values and, except the one-column variant,
 * transpose them so that each RDD element is one matrix row. The DataFrame converters read the
 * feature column as an array of doubles and any label column as a string parsed to a double.
 */
package com.skt.metis.util

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.mllib.feature.StandardScaler
import org.apache.spark.mllib.linalg.{DenseMatrix, DenseVector, Matrix, Vector, Vectors}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.sql.{DataFrame, SparkSession}

object RDDUtils {

  def matrixToRDD(m: Matrix, spark: SparkSession): RDD[Vector] = {
    // Matrix.toArray is column-major, so a 2x3 matrix gives [a,b,c,d,e,f], which is grouped into
    // columns [a,b],[c,d],[e,f] and transposed into rows [a,c,e],[b,d,f].
    val columns = m.toArray.grouped(m.numRows)
    val rows = columns.toSeq.transpose // Skip this if you want a column-major RDD.
    val vectors = rows.map(row => new DenseVector(row.toArray))
    spark.sparkContext.parallelize(vectors)
  }

  def denseMatToRDD(m: DenseMatrix, spark: SparkSession): RDD[Vector] = {
    val columns = m.toArray.grouped(m.numRows)
    val rows = columns.toSeq.transpose // Skip this if you want a column-major RDD.
    val vectors = rows.map(row => new DenseVector(row.toArray))
    spark.sparkContext.parallelize(vectors)
  }

  def denseMatToRDDByFilter(m: DenseMatrix, sc: SparkContext, limit: Int): RDD[Vector] = {
    // A column is kept only if it has at most limit NaN values, so the result rows can be shorter
    // than numCols; if every column is dropped, the transpose is empty and so is the RDD.
    val columns = m.toArray.grouped(m.numRows).filter(xs => xs.count(_.isNaN) <= limit)
    val rows = columns.toSeq.transpose // Skip this if you want a column-major RDD.
    val vectors = rows.map(row => new DenseVector(row.toArray))
    sc.parallelize(vectors)
  }

  def denseMatToRDDByPartial(m: DenseMatrix, sc: SparkContext, xAxis: Int, yAxis: Int): RDD[Vector] = {
    // The kept columns stay in matrix order, so with xAxis 3 and yAxis 1 each row is (column 1,
    // column 3); equal indices keep a single column.
    val columns = m.toArray.grouped(m.numRows).zipWithIndex.filter(x => x._2 == xAxis || x._2 == yAxis).map(_._1)
    val rows = columns.toSeq.transpose // Skip this if you want a column-major RDD.
    val vectors = rows.map(row => new DenseVector(row.toArray))
    sc.parallelize(vectors)
  }

  def denseMatToRDDByOneColumn(m: DenseMatrix, sc: SparkContext, xAxis: Int): RDD[Vector] = {
    val columns = m.toArray.grouped(m.numRows).zipWithIndex.filter(x => x._2 == xAxis).map(_._1)
    // Without a transpose, the RDD holds one vector containing the whole selected column, or no
    // elements if xAxis is out of range.
    val rows = columns.toSeq
    val vectors = rows.map(row => new DenseVector(row.toArray))
    sc.parallelize(vectors)
  }

  def matrixToRDDByPartial(m: Matrix, sc: SparkContext, xAxis: Int, yAxis: Int): RDD[Vector] = {
    val columns = m.toArray.grouped(m.numRows).zipWithIndex.filter(x => x._2 == xAxis || x._2 == yAxis).map(_._1)
    val rows = columns.toSeq.transpose // Skip this if you want a column-major RDD.
    val vectors = rows.map(row => new DenseVector(row.toArray))
    sc.parallelize(vectors)
  }

  def DFtoRDD(df: DataFrame, features: String): RDD[Vector] = {
    // The selected column must be an array of doubles; other cell types fail when the RDD is
    // evaluated.
    df.select(features).rdd.map { case row =>
      Vectors.dense(row.getAs[scala.collection.mutable.WrappedArray[Double]](0).toArray)
    }
  }

  def DFtoRDD(df: DataFrame, label: String, features: String): RDD[LabeledPoint] = {
    df.select(label, features).rdd.map {
      case row =>
        LabeledPoint(
          row.getString(0).toDouble,
          Vectors.dense(row.getAs[scala.collection.mutable.WrappedArray[Double]](1).toArray)
        )
    }
  }

  def DFtoKeyRDD(df: DataFrame, key: String, label: String, features: String): RDD[(String, LabeledPoint)] = {
    df.select(key, label, features).rdd.map {
      case row =>
        (row.getString(0), LabeledPoint(
          row.getString(1).toDouble,
          Vectors.dense(row.getAs[scala.collection.mutable.WrappedArray[Double]](2).toArray)
        ))
    }
  }

  def DFtoRDD(df: DataFrame, key: String, values: String, primitive: Boolean): RDD[(String, Vector)] = {
    df.select(key, values).rdd.map {
      case row =>
        (row.getString(0), Vectors.dense(row.getAs[scala.collection.mutable.WrappedArray[Double]](1).toArray))
    }
  }

  def scalingWithMeanAndStd(points: RDD[LabeledPoint]): RDD[LabeledPoint] = {
    // scaling features with mean and standard deviation
    val scaler = new StandardScaler(withMean = true, withStd = true).fit(points.map(_.features))
    val scaledPoint = points.map(point => scaler.transform(point.features))
    // zip pairs elements by position, which works because scaledPoint is a map over the same RDD
    // and keeps its partitions and counts; labels are left unscaled.
    points.zip(scaledPoint).map (
      x => LabeledPoint(x._1.label, Vectors.dense(x._2.toArray))
    )
  }

  def scalingAllWithMeanAndStd(points: RDD[LabeledPoint]): RDD[LabeledPoint] = {
    // scaling labels and features with mean and standard deviation
    val labelScaler =
      // Each label is wrapped in a one-element vector so StandardScaler can fit it; labels 1 and 3
      // give mean 2 and sample std 1.414, scaling to -0.707 and 0.707.
      new StandardScaler(withMean = true, withStd = true).fit(
        points.map(point => Vectors.dense(point.label))
      )
    val featureScaler =
      new StandardScaler(withMean = true, withStd = true).fit(
        points.map(point => point.features)
      )

    points.map {
      case point =>
        val labels = labelScaler.transform(Vectors.dense(point.label))
        val features = featureScaler.transform(point.features)

        LabeledPoint(labels(0), features)
    }
  }
}
