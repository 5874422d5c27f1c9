/*
 * Fits an autoregressive model by ordinary least squares, regressing the series from index maxLag
 * onward on the lag matrix from Lag.lagMatTrimBoth.
 */
package com.skt.metis.algs.forecast

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression
import org.apache.spark.mllib.linalg.Vector

import com.skt.metis.util.BreezeUtils
import com.skt.metis.util.external.{Lag, MatrixUtil}

object Autoregression {
	def fitModel(ts: Vector): ARModel = fitModel(ts, 1)

	def fitModel(
		ts: Vector,
		maxLag: Int,
		noIntercept: Boolean = false): ARModel = {

		// Y <- Y[(maxLag + 1):length(Y)]
		val Y = BreezeUtils.asBreeze(ts)(maxLag until ts.size)

		// X <- lagMatTrimBoth(ts, maxLag)
		val X = Lag.lagMatTrimBoth(ts, maxLag)

		// fit <- lm(Y ~ X)
		val regression = new OLSMultipleLinearRegression()
		regression.setNoIntercept(noIntercept)
		regression.newSampleData(Y.toArray, MatrixUtil.matToRowArrs(X))

		val params = regression.estimateRegressionParameters()
		// With an intercept, the first parameter is the constant and the rest are lag
		// coefficients; otherwise the constant is 0.
		val (c, coeffs) = if (noIntercept) {
			(0.0, params)
		} else {
			(params.head, params.tail)
		}
		new ARModel(c, coeffs)
	}
}
