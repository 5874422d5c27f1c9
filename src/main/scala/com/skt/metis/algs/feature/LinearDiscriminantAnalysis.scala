package com.skt.metis.algs.feature

import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.SparkContext
import org.apache.spark.mllib.linalg
import org.apache.spark.mllib.linalg.distributed.{IndexedRow, IndexedRowMatrix}

import scala.collection.mutable

import com.skt.metis.util.{LinAlgUtils => lau}

object LinearDiscriminantAnalysis {

  /**
   *  Computes the k leading singular vectors of A via SVD
   *  and keeps at most k of them as columns.
   **/
  def symmEig(A: IndexedRowMatrix, k: Int, tol: Double = 1E-6) = {
    assert(A.numCols() > 0, "Input matrix should have at least one column")
    assert(A.numRows() == A.numCols(), "A should be a square matrix")
    assert(k <= A.numRows(), "k <= # of rows of A")
    val svd = A.computeSVD(k, computeU = true, tol)
    // computeSVD can return fewer than k singular values when trailing ones fall below the
    // tolerance, so U may already have fewer than k columns and is returned as is.
    if (svd.s.size <= k)
      svd.U
    else
      lau.extractCols(svd.U, (0 until k).toArray)
  }

  /**
   * Group data indices by class index
   * Y.zipWithIndex.groupBy(_._1).toList.sortBy(_._1).map(_._2).map(_.map(_._2).sorted)
   * will return a list of arrays of data indices by group if Y is an array starting from 1
   *
   * @param Y input data array of class identifier.
   * @return a list of arrays of data indices by group
   */
  def groupByClass(Y: Array[Int]): List[Array[Int]] = {
    // Groups come out sorted by class id, so list position idx holds class idx+1; e.g. Y = [2, 1,
    // 2] gives [[1], [0, 2]].
    Y.zipWithIndex.groupBy(_._1).toList.sortBy(_._1).map(_._2).map(_.map(_._2).sorted)
  }


  /**
   * Calculate within-class scatter matrix for each class
   *
   * @param X input data matrix.
   * @param dataPerClass data indices for each class
   * @param classCenters centers for each class
   * @param idx index for each class
   * @return within-class scatter matrix
   */
  def withInClassScatterEach(X: IndexedRowMatrix,
                             dataPerClass: List[Array[Int]],
                             classCenters: IndexedRowMatrix,
                             idx: Int): IndexedRowMatrix = {
    // Column idx of classCenters holds the mean of class idx+1, which matches dataPerClass(idx).
    val center = lau.extractCols(classCenters, Array(idx))
    val data = lau.extractCols(X, dataPerClass(idx))
    val W = lau.subtractForCols(data, center)
    lau.multiply(W,lau.transpose(W))
  }

  class Result(val k0: Int, val W: IndexedRowMatrix)

  def compute(sc: SparkContext, X: IndexedRowMatrix, Y0: Array[Int], k: Int) = {
    require(X.numCols() > 0, "Input matrix should have at least one column")
    require(k > 0, "Dimension of projected space should be positive")
    require(X.numCols() == Y0.length, "(# of data points) == (# of labels)")

    // We allow a set of arbitrary integers as class indicators and
    // we should transform the indicators set into a set of consecutive integers starting from 1.
    val labMap = mutable.Map[Int, Int]()
    var l = 0
    val Y = Y0.map { lab ⇒
      // Labels are numbered in order of first appearance; e.g. Y0 = [7, 3, 7, 9] becomes Y = [1,
      // 2, 1, 3], so Y.max is the class count.
      labMap.getOrElseUpdate(lab, {
        l += 1
        l
      })
    }

    assert(Y.length == Y0.length, "Y.length == Y0.length")
    // get # of classes (or the number of distinct class identifiers)
    // class identifiers starts from 1
    val nClass: Int = Y.max
    assert(Y.min == 1, "Y.min == 1")
    require(nClass > 1, "The number of distinct class identifiers is at least 2")
    // The between-class scatter has rank at most nClass - 1, so no more than nClass - 1 directions
    // are available.
    require(k < nClass, "k should be smaller than The number of distinct class identifiers")

    // 0. Group data index by class index (used by withInClassScatterEach function)
    val dataPerClass: List[Array[Int]] = groupByClass(Y)

    // get the number of data points per class
    // count the number of occurrences for each class identifier Y and make a histogram of them
    val nDataPerClass = Array.fill(nClass)(0.0)
    Y.foreach(c => {nDataPerClass(c-1) += 1.0})

    // 1. Calculate the data mean - overall mean
    val dataCenter: IndexedRowMatrix = lau.meanEachRow(X) // mean of each row

    // 2. Calculate the mean vectors for each class, to give the mean matrix.
    val classCenters: IndexedRowMatrix = new IndexedRowMatrix(
      X.rows.map(r => {
        val avg = Array.fill(nClass)(0.0)
        // Each row is one feature across all data points, so this sums that feature per class;
        // every count is at least 1, so the division below never divides by zero.
        r.vector.toArray.indices.foreach(i => {avg(Y(i) - 1) += r.vector(i)})
        avg.indices.foreach(i => {avg(i) /= nDataPerClass(i)})
        IndexedRow(r.index, Vectors.dense(avg))
      })
    )

    // 3. Subtract the data mean from the mean matrix
    val centered = lau.subtractForCols(classCenters, dataCenter)

    // 4. Calculate between-class scatter matrix
    // Compute centered * diag(nPerClass) * centered.t()
    val betweenClassScatter = lau.multiply(lau.scaleColumns(centered, nDataPerClass), lau.transpose(centered))

    // 5. Calculate within-class scatter matrix : J = inv(S_w) * S_b
    val zeroMeanDataPerClass: IndexedRowMatrix =
      new IndexedRowMatrix(
        X.rows.mapPartitions( (iter : Iterator[IndexedRow]) =>
          iter.map { row => (row.index, row.vector) }, preservesPartitioning = true)
          .join(
            classCenters.rows.mapPartitions ( (iter : Iterator[IndexedRow]) =>
              iter.map { row => (row.index, row.vector) }, preservesPartitioning = true)
          )
          .map { case (index : Long, (row : linalg.Vector, avgVec : linalg.Vector)) =>
            // Each data point has the mean of its own class removed, using the class-mean row with
            // the same feature index.
            val arr = row.toArray.zipWithIndex.map { case (v, idx) => v - avgVec(Y(idx) - 1) }
            IndexedRow(index, Vectors.dense(arr))
          }
      )

    val withinClassScatter = lau.multiply(zeroMeanDataPerClass, lau.transpose(zeroMeanDataPerClass))
    val J = lau.multiply(lau.inverse(withinClassScatter,pseudo = true), betweenClassScatter)

    // 6. Get k largest eigenvectors for J
    val W = symmEig(J,k)

    // k0 can be below k when the SVD returned fewer singular vectors.
    new Result(W.numCols().toInt, W)
  }
}
