package com.skt.metis.algs.preprocessing

import org.apache.spark.mllib.linalg.{ Vector, Vectors }
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import scala.collection.mutable.ArrayBuffer

import com.skt.metis.util.ArrayImprovements._

object FilterPivotMatrix {

  /**
   * Each implicit class adds the same column and row helpers to one RDD element type. RDD is
   * invariant in its element type, so only one class fits a given RDD. Every statistic here ends
   * in a reduce, which throws on an empty RDD.
   */
  implicit class RDDImprovements(val r: RDD[LabeledPoint]) {

    def computeColMean: Array[Double] =
      // This is the population mean: every row adds (value, 1) per column. Any NaN in a column
      // makes that column's mean NaN.
      r.map(_.features.toArray.map((_, 1))).reduce(_ + _).map(x => x._1 / x._2)

    /**
     * This divides by the row count, not by count minus one. Column values 1 and 3 give mean 2 and
     * variance (1 + 1) / 2 = 1.
     */
    def computeColVar: Array[Double] = {
      val colMean = computeColMean

      r.map(x => (x.features.toArray - colMean).map(y => (y * y, 1)))
        .reduce(_ + _)
        .map(x => x._1 / x._2)
    }

    def computeColStd: Array[Double] = {
      val colMean = computeColMean

      r.map(x => (x.features.toArray - colMean).map(y => (y * y, 1)))
        .reduce(_ + _)
        .map(x => Math.sqrt(x._1 / x._2))
    }

    def removeConstantCols: RDD[LabeledPoint] = {
      println(s"Constant Columns will be removed.")
      // The variance is computed eagerly by a reduce when this is called, then shipped to the
      // executors inside the map closure.
      val colVar = computeColVar

      r.map(
        x =>
          new LabeledPoint(
            x.label,
            Vectors.dense((x.features.toArray, colVar).zipped.filter((_, b) => b > 1e-9)._1)
          )
      )
    }

    /**
     * Records in L the indexes of columns whose standard deviation is at most threshold,
     * and drops those columns.
     */
    def removeConstantCols(L: ArrayBuffer[Int], threshold: Double = 1e-9): RDD[LabeledPoint] = {
      println(s"Constant Columns will be removed.")
      // This overload compares the standard deviation, not the variance, with threshold. A
      // threshold of 1e-9 here matches a variance of 1e-18.
      val colStd = computeColStd
      // L is only appended to, never cleared. It holds positions in the columns as they are at
      // this call, and after an earlier removal those positions differ from the original ones.
      colStd.zipWithIndex.filter(_._1 <= threshold).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          new LabeledPoint(
            x.label,
            Vectors.dense((x.features.toArray, colStd).zipped.filter((_, b) => b > threshold)._1)
          )
      )
    }

    /**
     * Records in L the indexes of columns with more than T NaNs, and drops those columns.
     */
    def removeCols(T: Int, L: ArrayBuffer[Int]): RDD[LabeledPoint] = {
      println(s"Columns with $T NaNs will be removed.")
      // This is for detecting indexes of columns which have too many NaNs
      val colCountNaN = r.map(_.features.toArray.map(x => if (x.isNaN) 1 else 0)).reduce(_ + _)
      // Only counts strictly above T are recorded and dropped. With T = 0, every column holding
      // any NaN is removed.
      colCountNaN.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          new LabeledPoint(
            x.label,
            Vectors.dense((x.features.toArray, colCountNaN).zipped.filter((_, b) => b <= T)._1)
          )
      )
    }

    /**
     * Each value runs L.contains, a linear scan, so the cost per row is the column count times the
     * length of L. Indexes refer to positions in this RDD's current rows.
     */
    def removeCols(L: Array[Int]): RDD[LabeledPoint] = r.map(
      x =>
        new LabeledPoint(
          x.label,
          Vectors.dense(
            x.features.toArray.zipWithIndex.filterNot(idx => L.contains(idx._2)).map(_._1)
          )
      )
    )

    /**
     * Records in L the indexes of rows with more than T NaNs, and drops those rows.
     */
    def removeRows(T: Int, L: ArrayBuffer[Int]): RDD[LabeledPoint] = {
      println(s"Rows with $T NaNs will be removed.")
      // Both this count and the filter below scan r. If r is not cached, its lineage is computed
      // twice.
      val rowCountNaN = r.map(_.features.toArray.map(y => if (y.isNaN) 1 else 0).sum)
      // collect brings one count per row to the driver. Its order follows partition order, so each
      // index is the row's position in r.
      rowCountNaN.collect.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.filter(_.features.toArray.map(y => if (y.isNaN) 1 else 0).sum <= T)
    }

    /**
     * Replaces each NaN with the mean of the non-NaN values of its column.
     */
    def replaceNaNWithAverage: RDD[LabeledPoint] = {
      println(s"Every NaN will be replaced.")
      val colMeanWithoutNaN =
        // NaNs contribute (0.0, 0), so they change neither the sum nor the count. A column [2,
        // NaN, 4] gives (6.0, 2) and a mean of 3.0. A column of only NaNs gives 0.0 / 0, which is
        // NaN, so its NaNs stay.
        r.map(
          _.features.toArray.map(
            x => if (x.isNaN) (0.0, 0) else (x, 1)
          )
        )
          .reduce(_ + _)
          .map(x => x._1 / x._2)

      r.map(
        x =>
          new LabeledPoint(
            x.label,
            Vectors.dense((x.features.toArray, colMeanWithoutNaN).zipped.map((a, b) => if (a.isNaN) b else a))
          )
      )
    }
  }

  /**
   * These are the same operations as above, with the String key carried through unchanged.
   */
  implicit class KeyRDDImprovements(val r: RDD[(String, LabeledPoint)]) {

    def computeColMean: Array[Double] =
      r.map(_._2.features.toArray.map((_, 1))).reduce(_ + _).map(x => x._1 / x._2)

    def computeColVar: Array[Double] = {
      val colMean = computeColMean

      r.map(x => (x._2.features.toArray - colMean).map(y => (y * y, 1)))
        .reduce(_ + _)
        .map(x => x._1 / x._2)
    }

    def computeColStd: Array[Double] = {
      val colMean = computeColMean

      r.map(x => (x._2.features.toArray - colMean).map(y => (y * y, 1)))
        .reduce(_ + _)
        .map(x => Math.sqrt(x._1 / x._2))
    }

    def removeConstantCols: RDD[(String, LabeledPoint)] = {
      println(s"Constant Columns will be removed.")
      val colVar = computeColVar

      r.map(
        x =>
          (
            x._1,
            new LabeledPoint(
              x._2.label,
              Vectors.dense((x._2.features.toArray, colVar).zipped.filter((_, b) => b > 1e-9)._1)
            )
          )
      )
    }

    /**
     * Records in L the indexes of columns whose standard deviation is at most threshold,
     * and drops those columns.
     */
    def removeConstantCols(L: ArrayBuffer[Int], threshold: Double = 1e-9): RDD[(String, LabeledPoint)] = {
      println(s"Constant Columns will be removed.")
      val colStd = computeColStd
      colStd.zipWithIndex.filter(_._1 <= threshold).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          (
            x._1,
            new LabeledPoint(
              x._2.label,
              Vectors.dense((x._2.features.toArray, colStd).zipped.filter((_, b) => b > threshold)._1)
            )
          )
      )
    }

    /**
     * Records in L the indexes of columns with more than T NaNs, and drops those columns.
     */
    def removeCols(T: Int, L: ArrayBuffer[Int]): RDD[(String, LabeledPoint)] = {
      println(s"Columns with $T NaNs will be removed.")
      // This is for detecting indexes of columns which have too many NaNs
      val colCountNaN = r.map(_._2.features.toArray.map(x => if (x.isNaN) 1 else 0)).reduce(_ + _)
      colCountNaN.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          (
            x._1,
            new LabeledPoint(
              x._2.label,
              Vectors.dense((x._2.features.toArray, colCountNaN).zipped.filter((_, b) => b <= T)._1)
            )
          )
      )
    }

    def removeCols(L: Array[Int]): RDD[(String, LabeledPoint)] = r.map(
      x =>
        (
          x._1,
          new LabeledPoint(
            x._2.label,
            Vectors.dense(
              x._2.features.toArray.zipWithIndex.filterNot(idx => L.contains(idx._2)).map(_._1)
            )
          )
        )
    )

    /**
     * Records in L the indexes of rows with more than T NaNs, and drops those rows.
     */
    def removeRows(T: Int, L: ArrayBuffer[Int]): RDD[(String, LabeledPoint)] = {
      println(s"Rows with $T NaNs will be removed.")
      val rowCountNaN = r.map(_._2.features.toArray.map(y => if (y.isNaN) 1 else 0).sum)
      rowCountNaN.collect.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.filter(_._2.features.toArray.map(y => if (y.isNaN) 1 else 0).sum <= T)
    }

    /**
     * Replaces each NaN with the mean of the non-NaN values of its column.
     */
    def replaceNaNWithAverage: RDD[(String, LabeledPoint)] = {
      println(s"Every NaN will be replaced.")
      val colMeanWithoutNaN =
        r.map(
          _._2.features.toArray.map(
            x => if (x.isNaN) (0.0, 0) else (x, 1)
          )
        )
        .reduce(_ + _)
        .map(x => x._1 / x._2)

      r.map(
        x =>
          (
            x._1,
            new LabeledPoint(
              x._2.label,
              Vectors.dense((x._2.features.toArray, colMeanWithoutNaN).zipped.map((a, b) => if (a.isNaN) b else a))
            )
          )
      )
    }
  }

  implicit class VectorImprovements(var r: RDD[(String, Vector)]) {

    def computeColMean: Array[Double] =
      r.map(_._2.toArray.map((_, 1))).reduce(_ + _).map(x => x._1 / x._2)

    def computeColVar: Array[Double] = {
      val colMean = computeColMean

      r.map(x => (x._2.toArray - colMean).map(y => (y * y, 1)))
        .reduce(_ + _)
        .map(x => x._1 / x._2)
    }

    def removeConstantCols: RDD[(String, Vector)] = {
      println(s"Constant Columns will be removed.")
      val colVar = computeColVar

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colVar).zipped.filter((_, b) => b > 1e-9)._1)
          )
      )
    }

    /**
     * Records in L the indexes of columns whose variance is at most 1e-9, and drops those columns.
     */
    def removeConstantCols(L: ArrayBuffer[Int]): RDD[(String, Vector)] = {
      println(s"Constant Columns will be removed.")
      // Unlike the LabeledPoint classes, this overload tests the variance, not the standard
      // deviation, against 1e-9.
      val colVar = computeColVar
      colVar.zipWithIndex.filter(_._1 <= 1e-9).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colVar).zipped.filter((_, b) => b > 1e-9)._1)
          )
      )
    }

    /**
     * Records in L the indexes of columns with more than T NaNs, and drops those columns.
     */
    def removeCols(T: Int, L: ArrayBuffer[Int]): RDD[(String, Vector)] = {
      println(s"Columns with $T NaNs will be removed.")
      // This is for detecting indexes of columns which have too many NaNs
      val colCountNaN = r.map(_._2.toArray.map(x => if (x.isNaN) 1 else 0)).reduce(_ + _)
      colCountNaN.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colCountNaN).zipped.filter((_, b) => b <= T)._1)
          )
      )
    }

    /**
     * Records in L the indexes of rows with more than T NaNs, and drops those rows.
     */
    def removeRows(T: Int, L: ArrayBuffer[Int]): RDD[(String, Vector)] = {
      println(s"Rows with $T NaNs will be removed.")
      val rowCountNaN = r.map(_._2.toArray.map(y => if (y.isNaN) 1 else 0).sum)
      rowCountNaN.collect.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.filter(_._2.toArray.map(y => if (y.isNaN) 1 else 0).sum <= T)
    }

    /**
     * Replaces each NaN with the mean of the non-NaN values of its column.
     */
    def replaceNaNWithAverage: RDD[(String, Vector)] = {
      println(s"Every NaN will be replaced.")
      val colMeanWithoutNaN =
        r.map(
          _._2.toArray.map(
            x => if (x.isNaN) (0.0, 0) else (x, 1)
          )
        )
          .reduce(_ + _)
          .map(x => x._1 / x._2)

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colMeanWithoutNaN).zipped.map((a, b) => if (a.isNaN) b else a))
          )
      )
    }
  }

  /**
   * The String key and the Int are carried through unchanged; only the vector is filtered or
   * filled.
   */
  implicit class VectorIdxImprovements(var r: RDD[(String, Vector, Int)]) {

    def computeColMean: Array[Double] =
      r.map(_._2.toArray.map((_, 1))).reduce(_ + _).map(x => x._1 / x._2)

    def computeColVar: Array[Double] = {
      val colMean = computeColMean

      r.map(x => (x._2.toArray - colMean).map(y => (y * y, 1)))
        .reduce(_ + _)
        .map(x => x._1 / x._2)
    }

    def removeConstantCols: RDD[(String, Vector, Int)] = {
      println(s"Constant Columns will be removed.")
      val colVar = computeColVar

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colVar).zipped.filter((_, b) => b > 1e-9)._1),
            x._3
        )
      )
    }

    /**
     * Records in L the indexes of columns whose variance is at most 1e-9, and drops those columns.
     */
    def removeConstantCols(L: ArrayBuffer[Int]): RDD[(String, Vector, Int)] = {
      println(s"Constant Columns will be removed.")
      val colVar = computeColVar
      colVar.zipWithIndex.filter(_._1 <= 1e-9).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colVar).zipped.filter((_, b) => b > 1e-9)._1),
            x._3
        )
      )
    }

    /**
     * Records in L the indexes of columns with more than T NaNs, and drops those columns.
     */
    def removeCols(T: Int, L: ArrayBuffer[Int]): RDD[(String, Vector, Int)] = {
      println(s"Columns with $T NaNs will be removed.")
      // This is for detecting indexes of columns which have too many NaNs
      val colCountNaN = r.map(_._2.toArray.map(x => if (x.isNaN) 1 else 0)).reduce(_ + _)
      colCountNaN.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colCountNaN).zipped.filter((_, b) => b <= T)._1),
            x._3
        )
      )
    }

    /**
     * Records in L the indexes of rows with more than T NaNs, and drops those rows.
     */
    def removeRows(T: Int, L: ArrayBuffer[Int]): RDD[(String, Vector, Int)] = {
      println(s"Rows with $T NaNs will be removed.")
      val rowCountNaN = r.map(_._2.toArray.map(y => if (y.isNaN) 1 else 0).sum)
      rowCountNaN.collect.zipWithIndex.filterNot(_._1 <= T).map(_._2).foreach(i => L += i)

      r.filter(_._2.toArray.map(y => if (y.isNaN) 1 else 0).sum <= T)
    }

    /**
     * Replaces each NaN with the mean of the non-NaN values of its column.
     */
    def replaceNaNWithAverage: RDD[(String, Vector, Int)] = {
      println(s"Every NaN will be replaced.")
      val colMeanWithoutNaN =
        r.map(
          _._2.toArray.map(
            x => if (x.isNaN) (0.0, 0) else (x, 1)
          )
        )
          .reduce(_ + _)
          .map(x => x._1 / x._2)

      r.map(
        x =>
          (
            x._1,
            Vectors.dense((x._2.toArray, colMeanWithoutNaN).zipped.map((a, b) => if (a.isNaN) b else a)),
            x._3
        )
      )
    }
  }
}
