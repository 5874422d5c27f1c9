package com.skt.metis.util.external

import breeze.linalg.DenseMatrix

object MatrixUtil {
	/** Rows of a Breeze matrix as arrays, the layout OLSMultipleLinearRegression takes. */
	def matToRowArrs(mat: DenseMatrix[Double]): Array[Array[Double]] =
		Array.tabulate(mat.rows)(i => mat(i, ::).t.toArray)
}
