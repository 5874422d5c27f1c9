/*
 * Numeric helpers for a principal-component workflow on Spark MLlib matrices: z-scoring,
 * cumulative variance, choosing how many components to keep, chi-square thresholds, elementwise
 * matrix arithmetic and matrix powers through SVD. The methods are stateless and share no state.
 * They are meant to be chained by callers: computeCumulativeSum feeds
 * computeNumPrincipalComponent, and that count can serve as the degrees of freedom for
 * computeChiSquareInv.
 */
package com.skt.metis.util

import org.apache.commons.math3.distribution.ChiSquaredDistribution
import org.apache.spark.mllib.linalg.{DenseMatrix, DenseVector, Vector}
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.sql.SparkSession

import scala.collection.mutable.ArrayBuffer
import breeze.linalg.convert
import breeze.stats

object MathUtils {

  def computeStandardScore(mat: RowMatrix, mean: Array[Double], variance: Array[Double]): Array[Double] = {
    // Collects every row to the driver, flattened in row order, so the whole matrix must fit in
    // driver memory.
    val matFlatMap = mat.rows.flatMap(x => x.toArray).collect()
    // Repeating mean and variance once per row lines entry i up with column i mod numCols, which
    // is the layout of the flattened rows.
    val meanFlatMap = Array.fill(mat.numRows().toInt){mean}.flatten
    val varianceFlatMap = Array.fill(mat.numRows().toInt){variance}.flatten

    for(i <- 0 until matFlatMap.length) {
      // A zero variance gives an infinite or NaN score.
      matFlatMap.update(i, (matFlatMap(i) - meanFlatMap(i)) / Math.sqrt(varianceFlatMap(i)))
    }
    matFlatMap
  }

  def computeCumulativeSum(data: Vector): ArrayBuffer[Double] = {
    val cumsum = ArrayBuffer[Double]()
    // An empty vector throws here, because data(0) is read first; for example, [3,1,1] gives
    // [3,4,5].
    cumsum += data(0)
    for(i <- 1 until data.size) {
      cumsum += data(i) + cumsum(i-1)
    }
    cumsum
  }

  def computeNumPrincipalComponent(cumsum: ArrayBuffer[Double], index: Int): Int = {
    // Callers start with index 0, and the method recurses until the running share reaches 90
    // percent; for example, with cumsum [3,4,5] the shares are 60, 80 and 100, so it returns 3.
    if ((cumsum(index) / cumsum(cumsum.length - 1) * 100) < 90) {
      computeNumPrincipalComponent(cumsum, index + 1)
    } else {
      index + 1
    }
  }

  def computeChiSquareInv(npc: Double, alpha: Double, data: Double): Double = {
    val chi2d = new ChiSquaredDistribution(npc)
    // Scales the chi-square quantile at probability alpha, using npc degrees of freedom.
    return data * chi2d.inverseCumulativeProbability(alpha)
  }

  /*
  * | cont 0  0 |
  * | 0  .. 0 |
  * | 0  0 cont |
  * */
  def computeConstantUnitMatrix(cont: Double, numCols: Int): DenseMatrix = {
    val values = new ArrayBuffer[Double]()
    for(i <- 0 until numCols) {
      values += cont
    }
    // Builds a numCols by numCols matrix with cont on the diagonal and zeros elsewhere.
    DenseMatrix.diag(new DenseVector(values.toArray))
  }

  def computeMatrixPlusMatrix(fMat: DenseMatrix, sMat: DenseMatrix): DenseMatrix = {
    try {
      val fValues = fMat.toArray
      val sValues = sMat.toArray
      val values = ArrayBuffer[Double]()
      // If the shapes differ, the method prints a message and returns null, and it also returns
      // null on any exception, so callers must check for null.
      if (fValues.length == sValues.length && fMat.numRows == sMat.numRows && fMat.numCols == sMat.numCols) {
        for (i <- 0 until fValues.length) {
          values += fValues(i) + sValues(i)
        }
        // toArray is column-major, so the values keep the original layout
        new DenseMatrix(fMat.numRows, fMat.numCols, values.toArray)
      } else {
        println("Matrix's Row & Column Count is different!!"); null
      }
    } catch {
      case e:Exception => null
    }
  }

  def computeMatrixMinusMatrix(fMat: DenseMatrix, sMat: DenseMatrix): DenseMatrix = {
    try {
      val fValues = fMat.toArray
      val sValues = sMat.toArray
      val values = ArrayBuffer[Double]()
      if (fValues.length == sValues.length && fMat.numRows == sMat.numRows && fMat.numCols == sMat.numCols) {
        for (i <- 0 until fValues.length) {
          values += fValues(i) - sValues(i)
        }
        // toArray is column-major, so the values keep the original layout
        new DenseMatrix(fMat.numRows, fMat.numCols, values.toArray)
      } else {
        println("Matrix's Row & Column Count is different!!"); null
      }
    } catch {
      case e:Exception => null
    }
  }

  def computeRowMatrixPow(mat: RowMatrix, index: Double): RowMatrix = {
    val nCols = mat.numCols().toInt
    // Raises the matrix to a power as U times diag(s^index) times V transposed, which is the usual
    // way to take a real power of a matrix from its SVD.
    val svd = mat.computeSVD(nCols, computeU = true)
    val leftVector = svd.U
    val singularValue = svd.s
    val rightVector = svd.V

    val sglValueMat = DenseMatrix.diag(new DenseVector(
      singularValue.toArray.map{ x => Math.pow(x, index) }
    ))

    leftVector.multiply(sglValueMat)multiply(rightVector.transpose)
  }

  def computeDenseMatrixPow(mat: DenseMatrix, index: Double, spark: SparkSession): DenseMatrix = {
    val rddVector = RDDUtils.denseMatToRDD(mat, spark)
    val rowMat = new RowMatrix(rddVector)
    val nCols = rowMat.numCols().toInt
    val svd= rowMat.computeSVD(nCols, computeU = true)
    val leftVector = svd.U
    val singularValue = svd.s
    val rightVector = svd.V

    val sglValueMat = DenseMatrix.diag(new DenseVector(
      singularValue.toArray.map{ x => Math.pow(x, index) }
    ))
    val multiValueMat = leftVector.multiply(sglValueMat)multiply(rightVector.transpose)
    val multiValueArray = multiValueMat.rows.flatMap(x => x.toArray).collect()
    // Rows are collected in row order, but DenseMatrix reads its values column by column, so the
    // data is first built as numCols by numRows and then transposed to restore the row layout.
    new DenseMatrix(multiValueMat.numCols().toInt, multiValueMat.numRows().toInt, multiValueArray).transpose
  }

  def computePrincipalDiagonal(mat: DenseMatrix): ArrayBuffer[Double] = {
    val result = ArrayBuffer[Double]()
    // Gives min(numRows, numCols) entries, in order from the top-left corner.
    for( i <- 0 until mat.numRows ) {
      for( j <- 0 until mat.numCols ) {
        if(i == j) {
          result.append(mat(i, j))
        }
      }
    }
    result
  }

  def normalizeByZScore(arr: Array[Double]): Array[Double] = {
    val bv = breeze.linalg.DenseVector(arr)
    // Subtracts the mean and divides by the standard deviation, so constant input divides by zero.
    val meanAndVar = stats.meanAndVariance(convert(bv, Double))
    ((bv - meanAndVar.mean) / meanAndVar.stdDev).toArray
  }

  def normalizeByThreshold(arr: Array[Double], threshold: Double): Array[Double] = {
    // Divides every element by the same threshold.
    val bv = breeze.linalg.DenseVector(arr)
    (bv / threshold).toArray
  }

}
