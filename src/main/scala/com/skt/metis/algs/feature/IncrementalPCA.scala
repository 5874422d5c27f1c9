package com.skt.metis.algs.feature

import breeze.{linalg => LA}
import breeze.numerics.{sqrt => bsqrt}

import org.apache.spark.SparkContext
import org.apache.spark.mllib.linalg.{Matrix, Matrices, Vectors}
import org.apache.spark.mllib.linalg.distributed.{IndexedRow, IndexedRowMatrix}

import com.skt.metis.util.{LinAlgUtils, BreezeUtils, MatrixUtils}

/**
 * Implementation of the IPCA algorithm.
 */
class IncrementalPCA(private val sc: SparkContext,
    private val k0: Int,
    private val tol: Double) {
  require(k0 > 0, "IncrementalPCA requires k0 > 0")

  // Basis matrix
  private var U0: IndexedRowMatrix = null

  // Singular values
  private var S0: Matrix = null

  // Number of observations up to now
  private var n0: Double = 0.0

  // Mean of observations up to now
  private var Amean: IndexedRowMatrix = null

  /**
   * Orthogonalize a basis matrix.
   *
   * @param A IndexedRowMatrix to orthogonalize
   * @return (Orthogonalized IndexedRowMatrix, coefficients S * V')
   */
  def orthogonalize(A: IndexedRowMatrix): (IndexedRowMatrix, IndexedRowMatrix) = {
    require(A.numCols() > 0, "Input matrix should have at least one column")

    // The SVD rank cannot exceed the smaller dimension.
    val k = LA.min(A.numRows(), A.numCols()).toInt

    val svd = A.computeSVD(k, computeU = true)
    val orthBases = svd.U // n x k
    val V = MatrixUtils.matrixToIndexedRowMatrix(svd.V.transpose, A.rows.sparkContext)
    val broadcastedS = sc.broadcast(svd.s)
    val rddCoef =
      V.rows.mapPartitions({ iter =>
        val s = broadcastedS.value
        iter.map { row =>
          val vt = row.vector.toArray
          // Row i of V' is scaled by the i-th singular value, so the coefficients equal S*V'.
          IndexedRow(row.index, Vectors.dense(vt.map(x => x * s(row.index.toInt))))
        }
      }, preservesPartitioning = true).cache()
    orthBases.rows.cache()

    (orthBases, new IndexedRowMatrix(rddCoef))
  }

  /**
   * Update IPCA with new observations.
   *
   * @param B A set of new observations.
   */
  def update(B: LA.DenseMatrix[Double]): IndexedRowMatrix = {
    val mat = BreezeUtils.fromBreeze(B)
    update(MatrixUtils.matrixToIndexedRowMatrix(mat, this.sc))
  }

  /**
   * Update IPCA with new observations.
   *
   * @param B A set of new observations.
   */
  def update(B: IndexedRowMatrix): IndexedRowMatrix = {
    require(B.numCols() > 0, "Input matrix should have at least one column")
    // The check allows exactly k0 rows.
    require(B.numRows() >= this.k, "Number of rows of input matrix should be greater than k0")

    val m = B.numCols()

    // 1. Compute mean of B.
    val Bmean = LinAlgUtils.meanEachRow(B, cached = true)

    // A null mean marks that no batch has been seen yet.
    if (this.Amean == null) {
      // Initialize from the first batch

      // 2. Compute the SVD of the observation matrix B.
      val SVDDecomp = B.computeSVD(math.min(k0, B.numCols().toInt), computeU = true, rCond = tol)
      this.U0 = SVDDecomp.U // n x k0. Basis from this batch
      this.U0.rows.cache()
      this.S0 = Matrices.diag(SVDDecomp.s) // k0 x k0 singular values
      // Observations are columns, so the count is the number of columns.
      this.n0 = B.numCols()
      this.Amean = Bmean
      this.Amean.rows.cache()
    } else {
      // Update from the second batch

      // 2. Center the new observations B.
      //    Include additional column in order to account for a shift in the data.
      val extraColWgt = bsqrt( (this.n0 * m)/(this.n0 + m) )
      // The extra column is w*(Bmean - Amean) with w = sqrt(n0*m/(n0+m)); for n0 = 100, m = 25, w
      // = sqrt(20) ≈ 4.47. It carries the shift of the mean into the basis update.
      val extraCol = LinAlgUtils.combineLinearly(Bmean, this.Amean, a = extraColWgt, b = -extraColWgt)
      val Bhat = LinAlgUtils.horzconcat(LinAlgUtils.subtractForCols(B, Bmean), extraCol)

      // 3. Orthogonalize [U*S, Bhat].
      val US = this.U0.multiply(this.S0) // n x k matrix
      US.rows.cache()
      this.U0.rows.unpersist()

      val US_B = LinAlgUtils.horzconcat(US, Bhat) // n x (k + m + 1) matrix
      val orth = this.orthogonalize(US_B)
      val N = orth._1
      val C = orth._2

      // 4. Compute the SVD of C.
      val SVDDecomp = C.computeSVD(math.min(k0, C.numCols().toInt), computeU = true, rCond = tol)
      this.S0 = Matrices.diag(SVDDecomp.s) // k0 x k0 singular values
      this.U0 = LinAlgUtils.multiply(N, SVDDecomp.U) // n x k0
      this.U0.rows.cache()
      // Materialize the cached rows
      this.U0.rows.count()

      // 5. Update the mean.
      this.Amean = LinAlgUtils.combineLinearly(this.Amean, Bmean,
        a = this.n0/(this.n0 + m), b = m/(this.n0 + m), cached = true)
      // Forces the new mean to be computed now.
      this.Amean.rows.count()

      // n0 must change only after the extra-column weight and the mean weights have used the old
      // count; for n0 = 100, m = 25 the mean weights are 0.8 and 0.2.
      this.n0 = this.n0 + m
    }

    this.PCs
  }

  /**
   * @return k0, The maximum number of principal components.
   */
  def k: Int = this.k0

  /**
   * @return Principal components, [[IndexedRowMatrix]]
   */
  def PCs: IndexedRowMatrix = this.U0

  /**
   * @return n0, The number of total samples
   */
  def n: Double = this.n0

  def this(sc: SparkContext, k0: Int) = this(sc, k0, 1e-6)

}
