/*
 * Builds a principal-component monitoring model from a distributed matrix and scores data against
 * it. fitModel standardizes the columns, takes the SVD of their covariance, splits the
 * eigenvectors into principal and residual parts, and derives limits for T², SPE and a combined
 * index through MathUtils chi-square inverses. The model keeps means, variances, the split
 * eigenvector matrices and inverse eigenvalues as flat arrays, which both scoring methods rebuild
 * as DenseMatrix. computeContributionFactor returns per-row statistics plus the combined weighting
 * matrix phi, which computeContributionAnalysis takes as input to produce per-column
 * contributions.
 */
package com.skt.metis.algs.stat

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.mllib.linalg._
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.sql.SparkSession

import com.skt.metis.util.{MathUtils, MatrixUtils}

object HotellingTSquared {
  def fitModel(spark: SparkSession, mat: RowMatrix, probability: Double): HotellingTSquaredModel = {
    val mean = mat.computeColumnSummaryStatistics().mean.toArray
    val variance = mat.computeColumnSummaryStatistics().variance.toArray
    val stdScore = MathUtils.computeStandardScore(mat, mean, variance)

    // Calculate eigenvalues of covariance matrix using SVD
    val mStdScore = MatrixUtils.arrayToRowMatrix(stdScore, mat.numRows.toInt, mat.numCols.toInt, spark)
    val covariance = mStdScore.computeCovariance()
    val covarianceRowMat = MatrixUtils.matrixToRowMatrix(covariance, spark)
    // The covariance is symmetric positive semidefinite, so the columns of U are its eigenvectors
    // and s holds the matching eigenvalues in descending order.
    val svd = covarianceRowMat.computeSVD(covarianceRowMat.numCols.toInt, true)
    // DenseMatrix.toArray is column-major, so each run of svdURowsNum values is one eigenvector;
    // computeSVDMatrices slices on that layout.
    val svdU = MatrixUtils.rowMatToDenseMatrix(svd.U).toArray
    val svdS = svd.s.toArray
    val svdURowsNum = svd.U.numRows.toInt
    val svdUColsNum = svd.U.numCols.toInt

    val cumsum = MathUtils.computeCumulativeSum(svd.s)
    val npc = MathUtils.computeNumPrincipalComponent(cumsum, 0)

    // fnpc can be one less than npc, and every later limit uses fnpc.
    val (mP, mPb, mInvLamda, fnpc) = computeSVDMatrices(npc, svdU, svdS, svdURowsNum, svdUColsNum)

    val t2 = MathUtils.computeChiSquareInv(fnpc, probability, 1)
    // The theta sums cover the eigenvalues from index fnpc on, which are the residual ones that Pb
    // spans.
    val (theta1, theta2) = computeThetaValues(fnpc, svd.s)
    val g_spe = theta2 / theta1
    val h_spe = math.pow(theta1, 2) / theta2
    val spe = MathUtils.computeChiSquareInv(h_spe, probability, g_spe)

    // Worked example: fnpc=2, t2=6, theta1=1, theta2=0.5, spe=2 gives numerator
    // 0.0556+0.125=0.1806, denominator 0.3333+0.5=0.8333, so g_phi≈0.217 and
    // h_phi≈0.694/0.1806≈3.85.
    val g_phi = ((fnpc / math.pow(t2, 2)) + (theta2 / math.pow(spe, 2))) / ((fnpc / t2) + (theta1 / spe))
    val h_phi = math.pow(((fnpc / t2) + (theta1 / spe)), 2) / ((fnpc / math.pow(t2, 2)) + (theta2 / math.pow(spe, 2)))
    val ci = MathUtils.computeChiSquareInv(h_phi, probability, g_phi)

    // P and Pb are stored transposed and flattened, which is row-major order, with the
    // untransposed dimensions; invLamda is diagonal, so it needs no transpose.
    new HotellingTSquaredModel(t2, spe, ci, mean, variance,
      mP.transpose.toArray, mP.numRows, mP.numCols,
      mPb.transpose.toArray, mPb.numRows, mPb.numCols,
      mInvLamda.toArray, mInvLamda.numRows, mInvLamda.numCols)
  }

  /**
   * Sums the eigenvalues from index npc onward (theta1) and their squares (theta2).
   */
  private def computeThetaValues(npc: Int, data: Vector): Tuple2[Double, Double] = {
    val residualEigenvalues = new ArrayBuffer[Double]()
    val squaredResidualEigenvalues = new ArrayBuffer[Double]()

    for (i <- npc until data.size) {
      residualEigenvalues += data(i)
      squaredResidualEigenvalues += math.pow(data(i), 2)
    }

    // reduceLeft throws on an empty buffer, so npc must be below data.size; the fnpc from
    // computeSVDMatrices stays below the column count.
    val theta1 = residualEigenvalues reduceLeft (_ + _)
    val theta2 = squaredResidualEigenvalues reduceLeft (_ + _)

    (theta1, theta2)
  }

  /**
   * Returns the first fnpc eigenvectors (P), the remaining ones (Pb), the diagonal of reciprocal
   * kept eigenvalues, and fnpc.
   */
  private def computeSVDMatrices(npc: Int, svdU: Array[Double], svdS: Array[Double],
                                 svdURowsNum: Int, svdUColsNum: Int): Tuple4[DenseMatrix, DenseMatrix, DenseMatrix, Int] = {
    // Split eigenvectors into principal and residual parts and invert the kept eigenvalues
    val eigenVector = new ArrayBuffer[Double]
    val eigenValue = new ArrayBuffer[Double]
    eigenVector.appendAll(svdU)
    eigenValue.appendAll(svdS)
    val p = eigenVector.clone
    val pb = eigenVector.clone

    // When every component would be kept, one is moved to the residual part so Pb and the theta
    // sums are non-empty; npc must exceed 1 so that fnpc stays at least 1.
    if (npc == svdUColsNum) {
      require(npc > 1, "The number of principal components should be more than 1.")
    }
    val fnpc = if (npc == svdUColsNum) npc - 1 else npc

    // Example: a 4x4 U with fnpc=2 keeps values 0–7 (columns 0–1) in p and moves values 8–15
    // (columns 2–3) to pb.
    p.remove(fnpc * svdURowsNum, eigenVector.length - (fnpc * svdURowsNum))
    pb.remove(0, fnpc * svdURowsNum)

    eigenValue.remove(fnpc, eigenValue.length - fnpc)

    val mPb = new DenseMatrix(svdURowsNum, svdUColsNum - fnpc, pb.toArray)
    val mP = new DenseMatrix(svdURowsNum, fnpc, p.toArray)
    // A zero eigenvalue among the kept ones becomes Infinity here.
    val invLamda = DenseMatrix.diag(new DenseVector(eigenValue.toArray.map(x => math.pow(x, -1))))

    (mP, mPb, invLamda, fnpc)
  }
}

/**
 * Dimension fields are Double and are converted with toInt when the matrices are rebuilt.
 */
class HotellingTSquaredModel (
    val t2: Double,
    val spe: Double,
    val ci: Double,
    val mean: Array[Double],
    val variance: Array[Double],
    val p: Array[Double],
    val pRowsNum: Double,
    val pColsNum: Double,
    val pb: Array[Double],
    val pbRowsNum: Double,
    val pbColsNum: Double,
    val invLamda: Array[Double],
    val invLamdaRowsNum: Double,
    val invLamdaColsNum: Double)  {

  def computeContributionFactor(mat: RowMatrix): Tuple4[Array[Double], Array[Double], Array[Double], DenseMatrix] = {
    val stdScore = MathUtils.computeStandardScore(mat, this.mean, this.variance)

    // Compute Contribution Plot
    val mStdScore = new DenseMatrix(mat.numCols.toInt, mat.numRows.toInt, stdScore).transpose
    // Reading the row-major array as a cols x rows column-major matrix gives P transposed, so
    // transposing again restores P.
    val mP = new DenseMatrix(this.pColsNum.toInt, this.pRowsNum.toInt, this.p).transpose
    val mPb = new DenseMatrix(this.pbColsNum.toInt, this.pbRowsNum.toInt, this.pb).transpose
    val mInvLamda = new DenseMatrix(this.invLamdaColsNum.toInt, this.invLamdaRowsNum.toInt, this.invLamda).transpose

    // Each diagonal entry of X·P·Λ⁻¹·Pᵀ·Xᵀ is one row's T² value; the full n x n product is built
    // before the diagonal is taken.
    val tSquaredValue = this.computeCalculationByCase("T2", mStdScore, mPb, mP, mInvLamda, null)
    val tSquaredResult = MathUtils.computePrincipalDiagonal(tSquaredValue)

    val speValue = this.computeCalculationByCase("SPE", mStdScore, mPb, mP, mInvLamda, null)
    val speResult = MathUtils.computePrincipalDiagonal(speValue)

    // spe weights the Pb term and t2 weights the P term, matching the argument order delta, tau.
    val mPhi = computePhi(this.spe, this.t2, mPb, mP, mInvLamda)

    val ciValue = this.computeCalculationByCase("CI", mStdScore, mPb, mP, mInvLamda, mPhi)
    val ciResult = MathUtils.computePrincipalDiagonal(ciValue)

    (tSquaredResult.toArray, speResult.toArray, ciResult.toArray, mPhi)
  }

  /**
   * mPhi is expected to be the matrix returned by computeContributionFactor.
   */
  def computeContributionAnalysis(spark: SparkSession, mat: RowMatrix, mPhi: DenseMatrix): Tuple3[Array[Double], Array[Double], Array[Double]] = {
    val stdScore = MathUtils.computeStandardScore(mat, this.mean, this.variance)

    // Compute Contribution Plot
    val mStdScore = MatrixUtils.arrayToRowMatrix(stdScore, mat.numRows.toInt, mat.numCols.toInt, spark)
    val mP = new DenseMatrix(this.pColsNum.toInt, this.pRowsNum.toInt, this.p).transpose
    val mPb = new DenseMatrix(this.pbColsNum.toInt, this.pbRowsNum.toInt, this.pb).transpose
    val mInvLamda = new DenseMatrix(this.invLamdaColsNum.toInt, this.invLamdaRowsNum.toInt, this.invLamda).transpose

    // Each case receives only the matrices its branch reads; the rest are null.
    var tSquaredResult = this.computeParamsContribution(mStdScore, spark, "T2", null, mP, mInvLamda, null)
    var speResult = this.computeParamsContribution(mStdScore, spark, "SPE",
                                                   mPb, null, null, null)
    var ciResult = this.computeParamsContribution(mStdScore, spark, "CI", null, null, null, mPhi)

    (tSquaredResult.toArray, speResult.toArray, ciResult.toArray)
  }

  /**
   * Any selector other than "SPE", "T2" or "CI" throws MatchError; phi is read only by "CI".
   */
  private def computeCalculationByCase(x: String, mat: DenseMatrix,
                                       pb: DenseMatrix, p: DenseMatrix,
                                       invLamda: DenseMatrix,
                                       phi: DenseMatrix): DenseMatrix = {
    x match {
      case "SPE" => mat.multiply(pb).multiply(pb.transpose).multiply(mat.transpose)
      case "T2" => mat.multiply(p).multiply(invLamda).multiply(p.transpose).multiply(mat.transpose)
      case "CI" => mat.multiply(phi).multiply(mat.transpose)
    }
  }

  /**
   * Combines Pb·Pbᵀ scaled via 1/delta with P·Λ⁻¹·Pᵀ scaled via 1/tau, giving the matrix behind
   * the combined index.
   */
  private def computePhi(delta: Double, tau: Double,
                         pb: DenseMatrix, p: DenseMatrix,
                         invLamda: DenseMatrix): DenseMatrix = {
    val deltaMat = MathUtils.computeConstantUnitMatrix(1 / delta, pb.numRows)
    val tauMat =  MathUtils.computeConstantUnitMatrix(1 / tau, p.numRows)

    val firstMat = pb.multiply(pb.transpose).multiply(deltaMat)
    val secondMat = p.multiply(invLamda).multiply(p.transpose).multiply(tauMat)

    MathUtils.computeMatrixPlusMatrix(firstMat, secondMat)
  }

  /**
   * Takes the power-0.5 matrix of the case's weighting matrix through MathUtils, then turns it
   * into per-column contributions.
   */
  private def computeParamsContribution(mat: RowMatrix, spark: SparkSession, x: String,
                                        pb: DenseMatrix, p: DenseMatrix,
                                        invLamda: DenseMatrix, phi: DenseMatrix): ArrayBuffer[Double] = {
    val middleValue = computeMiddleValueByCase(x, pb, p, invLamda, phi)
    val powMat = MathUtils.computeDenseMatrixPow(middleValue, 0.5, spark)
    computeContribution(mat, powMat)
  }

  private def computeMiddleValueByCase(x: String, pb: DenseMatrix, p: DenseMatrix,
                                       invLamda: DenseMatrix, phi: DenseMatrix): DenseMatrix = {
    x match {
      case "SPE" => pb.multiply(pb.transpose)
      case "T2" => p.multiply(invLamda).multiply(p.transpose)
      case "CI" => phi
    }
  }

  private def computeContribution(mat: RowMatrix, denseMat: DenseMatrix): ArrayBuffer[Double] = {
    // Collects every row to the driver; flatMap keeps row order, so the array is row-major.
    val selectedWafers = mat.rows.flatMap(x => x.toArray).collect()
    val selectedWaferMat = new DenseMatrix(mat.numCols.toInt, mat.numRows.toInt, selectedWafers).transpose
    val eyeMat = DenseMatrix.eye(selectedWaferMat.numCols)
    // Gives W·Xᵀ, an m x n matrix for an m x m weighting W; multiplying by the identity first
    // leaves it unchanged.
    val newMat = eyeMat.multiply(denseMat).multiply(selectedWaferMat.transpose)
    // Diagonal entry j sums the squared weighted values of column j over all rows, giving one
    // contribution per column.
    val finalMat = newMat.multiply(newMat.transpose)
    MathUtils.computePrincipalDiagonal(finalMat)
  }
}
