package com.skt.metis.util.external

import breeze.linalg.DenseMatrix
import org.apache.spark.mllib.linalg.Vector

object Lag {
	/**
	 * Lagged matrix of ts with ts.size - maxLag rows and maxLag columns, lag 1 first: row t holds
	 * ts(t + maxLag - 1), ..., ts(t), so it lines up with ts(t + maxLag). For example 1,2,3,4 with
	 * maxLag 2 gives rows [2, 1] and [3, 2].
	 */
	def lagMatTrimBoth(ts: Vector, maxLag: Int): DenseMatrix[Double] = {
		val numRows = ts.size - maxLag
		DenseMatrix.tabulate(numRows, maxLag) { (t, k) => ts(t + maxLag - 1 - k) }
	}
}
