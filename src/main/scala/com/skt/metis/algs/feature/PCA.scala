package com.skt.metis.algs.feature

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV, svd => brzSvd}

import org.apache.spark.mllib.linalg.{Matrices, Matrix, Vector, Vectors}
import org.apache.spark.mllib.linalg.distributed.RowMatrix

/**
  * Principal component analysis of the rows of a RowMatrix, giving every component with its
  * eigenvalue and the scores of the rows on the first two components.
  */
object PCA {
  /**
    * Fit a PCA model
    *
    * @param rows observations in rows, features in columns
    * @param computeScore whether to project the rows on the first two components (scoreMatrix)
    * @return model holding the components, their eigenvalues and, if asked, the scores
    */
  def fitModel(rows: RowMatrix, computeScore: Boolean): PCAModel = {
    val n = rows.numCols().toInt
    // computeCovariance centres each column itself. The covariance is symmetric and positive
    // semi-definite, so its SVD gives the eigenvectors in U and the eigenvalues in s, largest first.
    val cov = rows.computeCovariance()
    val brzSvd.SVD(u: BDM[Double], s: BDV[Double], _) = brzSvd(new BDM[Double](n, n, cov.toArray))

    val eigenMatrix = Matrices.dense(n, n, u.data)
    val eigenVector = Vectors.dense(s.data)
    // U is column-major, so its first 2n values are the first two components. multiply maps each
    // partition of rows, so the score rows keep the partitions and order of the input rows.
    val scoreMatrix = if (computeScore) rows.multiply(Matrices.dense(n, 2, u.data.take(2 * n))) else null

    new PCAModel(eigenMatrix, eigenVector, scoreMatrix)
  }
}

/**
  * @param eigenMatrix all principal components, one column per component, features in rows
  * @param eigenVector eigenvalues of the covariance of the rows, largest first
  * @param scoreMatrix the rows projected on the first two components (null unless computed)
  */
class PCAModel(val eigenMatrix: Matrix,
               val eigenVector: Vector,
               val scoreMatrix: RowMatrix)
