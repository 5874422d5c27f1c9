package com.skt.metis.algs.regression

import scala.collection.mutable.ArrayBuffer
import breeze.linalg.DenseVector
import org.apache.spark.rdd.RDD
import org.apache.spark.mllib.linalg.Vector

import com.skt.metis.util.BreezeUtils._

sealed class LARSModel(vars: Array[Int],
                       errors: Array[Double],
                       sumsCoefs: Array[Double],
                       beta: Array[Array[Double]],
                       intercept: Array[Double],
                       corrs: Array[Array[Double]]) extends Serializable {

  /**
   * variable order along the solution path (positive: variable added, negative: variable removed)
   */
  def getVars: Array[Int] = vars

  /**
   * errors along the solution path
   */
  def getErrors: Array[Double] = errors

  /**
   * sum of the absolute standardized coefficients
   */
  def getSumCoefs: Array[Double] = sumsCoefs

  /**
   * standardized coefficients path
   */
  def getBeta: Array[Array[Double]] = beta

  /**
   * intercepts along the solution path
   */
  def getIntercept: Array[Double] = intercept

  /**
   * correlation along the solution path
   */
  def getCorrs: Array[Array[Double]] = corrs

  /**
   * print Result
   */
  def printResult() = {
    val width = 8
    val precision = 2
    // For example, width = 8 builds "%8d".
    val fInt = "%%%dd".format(width)
    val fStr = "%%%ds".format(width)
    val fFlt = "%%%d.%df".format(width, precision)

    printf("%9s", "Step:")
    // Steps run from 0 to vars.length, one column more than vars.
    0 to this.vars.length foreach (i => printf(fInt, i))
    println

    printf("%9s", "Variable:")
    // This blank column lines up the per-variable rows under step 1.
    printf(" " * width)
    this.vars foreach (v => printf(fStr, scala.math.abs(v)))
    println

    printf("%9s", "Type:")
    printf(" " * width)
    this.vars foreach (v => printf(fStr, if (v > 0) "+" else "-"))
    println

    var count = 0
    val nVars = ArrayBuffer(0)
    this.vars foreach { v =>
      if (v > 0) count += 1 else count += -1
      nVars += count
    }
    printf("%9s", "NumVars:")
    nVars foreach (v => printf(fInt, v))
    println

    printf("%9s", "SumCoefs:")
    this.sumsCoefs foreach (v => printf(fFlt, v))
    println

    printf("%9s", "Error:")
    this.errors foreach (v => printf(fFlt, v))
    println

    println
  }

  /**
   * Predict values for an RDD of points using the final model.
   * @param features RDD representing data points to be predicted
   * @return Array[Double] where each entry contains the corresponding prediction
   */
  def predict(features: RDD[Vector]): Array[Double] = {
    // The last path entry is the final model.
    val b = this.beta(this.beta.length - 1)
    val inter = this.intercept(this.intercept.length - 1)
    (dot(features, new DenseVector[Double](b)) + inter).toArray
  }

  /**
   * Predict values for a single data point using the final model.
   * @param features vector representing a data point to be predicted
   * @return predicted value from the trained model
   */
  def predict(features: Vector): Double = {
    val b = this.beta(this.beta.length - 1)
    val inter = this.intercept(this.intercept.length - 1)
    asBreeze(features).dot(new DenseVector[Double](b)) + inter
  }

  /**
   * Predict values for an RDD of points using the nFeatures-variables model.
   * If nFeatures exceeds the maximum number of variables (say D) along the solution path,
   * the D-variables model will be used for prediction.
   * @param features RDD representing data points to be predicted
   * @param nFeatures number of effective variables used for prediction
   * @return Array[Double] where each entry contains the corresponding prediction
   */
  def predict(features: RDD[Vector], nFeatures: Int): Array[Double] = {
    // count runs a separate Spark job over features before predicting.
    require(features.count > 0)
    require(nFeatures >= 0)

    var count = 0
    val nVars = ArrayBuffer(0)
    this.vars foreach { v =>
      if (v > 0) count += 1 else count += -1
      nVars += count
    }

    // nVars(k) is the active-variable count after k steps, with step 0 before any variable, so
    // beta and intercept must be indexed the same way. Scanning from the end picks the latest step
    // with at most nFeatures variables; step 0 always matches, so next() cannot fail. Example:
    // vars [3, 5, -3] gives nVars [0, 1, 2, 1], and nFeatures = 1 selects step 3.
    val idx = nVars.zipWithIndex.reverseIterator.filter(_._1 <= nFeatures).next()._2
    val b = this.beta(idx)

    (dot(features, new DenseVector[Double](b)) + this.intercept(idx)).toArray
  }

  /**
   * Predict values for an RDD of points using the specified sumCoefs-variables model.
   * If sumCoefs exceeds the maximum sumCoefs (say T) along the solution path,
   * the T-variables model will be used for prediction.
   * It is possible that there does not exist a corresponding model for sumCoefs, as it is possible that
   * when one varible is included along the solution path, the sum of the absolute standardized coefficients jumps
   * from a value smaller than sumCoefs to a value larger than sumCoefs.
   * In the case,the two closest sumCoefs in the solution path are chosen,say sumCoefs1 and sumCoefs2
   * (sumCoefs1 < sumCoefs < sumCoefs2), then the coefficients are computed as:
   * (1-alpha) * sumCoefs1's coefficients + alpha * sumCoefs2's coefficients, where alpha = (sumCoefs-sumCoefs1) / (sumCoefs2 - sumCoefs1)
   * @param features RDD representing data points to be predicted
   * @param sumCoefs the sum of the absolute standardized coefficients used for prediction
   * @return Array[Double] where each entry contains the corresponding prediction
   */
  def predict(features: RDD[Vector], sumCoefs: Double): Array[Double] = {
    require(features.count > 0)
    require(sumCoefs >= 0)

    // If no entry is at most sumCoefs, next() throws NoSuchElementException.
    val idx = this.sumsCoefs.zipWithIndex.reverseIterator.filter(_._1 <= sumCoefs).next()._2
    val (b, inter) = idx match {
      // The last step has no successor to interpolate with, so any larger sumCoefs uses the final
      // model.
      case i if i == this.sumsCoefs.length - 1 => (this.beta(idx), this.intercept(idx))
      case _ => {
        val b1 = new DenseVector[Double](this.beta(idx))
        val b2 = new DenseVector[Double](this.beta(idx+1))
        val s1 = this.sumsCoefs(idx)
        val s2 = this.sumsCoefs(idx+1)
        val i1 = this.intercept(idx)
        val i2 = this.intercept(idx+1)
        // idx is the last entry not above sumCoefs, so s2 > sumCoefs >= s1 and ratio falls in [0,
        // 1). Example: s1 = 1, s2 = 3, sumCoefs = 1.5 gives ratio 0.25, so 0.75 * b1 + 0.25 * b2.
        val ratio = (sumCoefs - s1) / (s2 - s1)
        ((b1 * (1.0 - ratio) + b2 * ratio).toArray, i1 * (1.0 - ratio) + i2 * ratio)
      }
    }

    (dot(features, new DenseVector[Double](b)) + inter).toArray
  }

  private def dot(mat: RDD[Vector], vec: DenseVector[Double]) : DenseVector[Double] = {
    // collect returns every prediction to the driver, in the RDD's partition order.
    new DenseVector[Double](mat.map { row => asBreeze(row).dot(vec) }.collect())
  }
}
