package com.skt.metis.algs.forecast

import org.apache.commons.math3.analysis.MultivariateFunction
import org.apache.commons.math3.optim.{InitialGuess, MaxEval, SimpleBounds}
import org.apache.commons.math3.optim.nonlinear.scalar.{GoalType, ObjectiveFunction}
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer
import org.apache.commons.math3.util.CombinatoricsUtils
import org.apache.spark.mllib.linalg.{Vector, Vectors}

object ARIMA {
	/**
	 * Fits an ARIMA(p, d, q) model by conditional sum of squares (CSS) on the d-times differenced
	 * series: the first p differenced values are taken as given and the MA errors before them as 0.
	 * The search starts from an Autoregression fit of order p (only the mean when p is 0) with MA
	 * terms at 0. p = q = 0 is the constant model, its mean.
	 *
	 * @return coefficients ordered as intercept, AR terms, MA terms
	 */
	def fitModel(p: Int, d: Int, q: Int, ts: Vector): ARIMAModel = {
		val diffed = differences(ts.toArray, d)
		val mean = diffed.sum / diffed.length

		if (p == 0 && q == 0) {
			return new ARIMAModel(p, d, q, Array(mean))
		}

		val initial = if (p > 0) {
			val ar = Autoregression.fitModel(Vectors.dense(diffed), p)
			Array(ar.c) ++ ar.coefficients ++ Array.fill(q)(0.0)
		} else {
			Array(mean) ++ Array.fill(q)(0.0)
		}

		val css = new MultivariateFunction {
			override def value(params: Array[Double]): Double = {
				val errors = new Array[Double](diffed.length)
				var sum = 0.0
				(p until diffed.length).foreach { t =>
					errors(t) = diffed(t) - predictOne(params, p, q, diffed, errors, t)
					sum += errors(t) * errors(t)
				}
				// exploding MA recursions give Infinity or NaN; keep the optimizer away from them
				if (sum.isNaN || sum.isInfinite) Double.MaxValue else sum
			}
		}

		// intercept and AR terms are free, MA terms stay in [-1, 1]
		val lower = Array.fill(1 + p)(Double.NegativeInfinity) ++ Array.fill(q)(-1.0)
		val upper = Array.fill(1 + p)(Double.PositiveInfinity) ++ Array.fill(q)(1.0)

		val optimizer = new BOBYQAOptimizer(2 * initial.length + 1, 0.1, 1e-8)
		val optimum = optimizer.optimize(
			new MaxEval(100000),
			new ObjectiveFunction(css),
			GoalType.MINIMIZE,
			new InitialGuess(initial),
			new SimpleBounds(lower, upper))

		new ARIMAModel(p, d, q, optimum.getPoint)
	}

	/**
	 * One-step prediction of y(t) from the values and errors before t: c + sum of AR terms over
	 * y(t-1) ... y(t-p) + sum of MA terms over e(t-1) ... e(t-q). Errors before index p are 0.
	 */
	private[forecast] def predictOne(coefficients: Array[Double], p: Int, q: Int,
		y: Array[Double], errors: Array[Double], t: Int): Double = {
		var pred = coefficients(0)
		(1 to p).foreach { i => pred += coefficients(i) * y(t - i) }
		(1 to q).foreach { j => if (t - j >= p) pred += coefficients(p + j) * errors(t - j) }
		pred
	}

	/** Differences ts d times, e.g. 1, 3, 6, 10 with d = 1 gives 2, 3, 4. */
	private[forecast] def differences(ts: Array[Double], d: Int): Array[Double] =
		(0 until d).foldLeft(ts) { (x, _) => (1 until x.length).map(i => x(i) - x(i - 1)).toArray }
}

class ARIMAModel(val p: Int, val d: Int, val q: Int, val coefficients: Array[Double]) extends Serializable {

	/**
	 * In-sample one-step predictions of ts followed by nFuture forecasts, ts.size + nFuture values
	 * on ts's own (undifferenced) scale. The first d + p values, which have no history to be
	 * predicted from, are the observations themselves.
	 */
	def forecast(ts: Vector, nFuture: Int): Vector = {
		val x = ts.toArray
		val n = x.length
		val diffed = ARIMA.differences(x, d)
		val m = diffed.length

		// differenced values (observed, then forecast) and their one-step errors (0 in the future)
		val y = diffed ++ new Array[Double](nFuture)
		val errors = new Array[Double](m + nFuture)
		val yHat = new Array[Double](m)
		(0 until m).foreach { t =>
			yHat(t) = if (t < p) y(t) else ARIMA.predictOne(coefficients, p, q, y, errors, t)
			errors(t) = y(t) - yHat(t)
		}
		(m until m + nFuture).foreach { t => y(t) = ARIMA.predictOne(coefficients, p, q, y, errors, t) }

		// undo differencing: x(t) = diffed(t - d) + sum over k of (-1)^(k+1) C(d, k) x(t - k)
		def integrate(value: Double, past: Array[Double], t: Int): Double =
			value + (1 to d).map { k =>
				(if (k % 2 == 1) 1.0 else -1.0) * CombinatoricsUtils.binomialCoefficient(d, k) * past(t - k)
			}.sum

		val inSample = (0 until n).map { t => if (t < d) x(t) else integrate(yHat(t - d), x, t) }
		val all = x ++ new Array[Double](nFuture)
		(n until n + nFuture).foreach { t => all(t) = integrate(y(t - d), all, t) }

		Vectors.dense(inSample.toArray ++ all.drop(n))
	}
}
