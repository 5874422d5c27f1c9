package com.skt.metis.algs.forecast

import org.apache.commons.math3.analysis.MultivariateFunction
import org.apache.commons.math3.optim.{InitialGuess, MaxEval, SimpleBounds}
import org.apache.commons.math3.optim.nonlinear.scalar.{GoalType, ObjectiveFunction}
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer
import org.apache.spark.mllib.linalg.{Vector, Vectors}

object HoltWinters {
	/**
	 * Fits a Holt-Winters model (level, trend and a season of period points) to ts, choosing
	 * alpha, beta and gamma in [0, 1] that give the least SSE.
	 *
	 * @param modelType "additive" or "multiplicative" season
	 * @param method    optimizer; only "BOBYQA" is supported
	 */
	def fitModel(ts: Vector, period: Int, modelType: String, method: String): HoltWintersModel = {
		if (modelType != "additive" && modelType != "multiplicative") {
			throw new IllegalArgumentException(s"Invalid model type: $modelType")
		}
		method match {
			case "BOBYQA" => fitModelWithBOBYQA(ts, period, modelType)
			case _ => throw new UnsupportedOperationException(s"Unsupported method: $method")
		}
	}

	private def fitModelWithBOBYQA(ts: Vector, period: Int, modelType: String): HoltWintersModel = {
		val sse = new MultivariateFunction {
			override def value(params: Array[Double]): Double = {
				val sum = new HoltWintersModel(modelType, period, params(0), params(1), params(2)).sse(ts)
				// a multiplicative season over values near 0 can give NaN or Infinity
				if (sum.isNaN || sum.isInfinite) Double.MaxValue else sum
			}
		}

		// 3 parameters take 2 * 3 + 1 interpolation points; the trust region must fit in [0, 1]
		val optimizer = new BOBYQAOptimizer(7, 0.1, 1e-8)
		val optimum = optimizer.optimize(
			new MaxEval(30000),
			new ObjectiveFunction(sse),
			GoalType.MINIMIZE,
			new InitialGuess(Array(0.3, 0.1, 0.1)),
			new SimpleBounds(Array(0.0, 0.0, 0.0), Array(1.0, 1.0, 1.0)))

		val params = optimum.getPoint
		new HoltWintersModel(modelType, period, params(0), params(1), params(2))
	}
}

/**
 * Holt-Winters model with smoothing weights alpha (level), beta (trend) and gamma (season).
 * It starts from the first two periods of a series (so the series needs at least 2 * period
 * points) and smooths from the second period on.
 */
class HoltWintersModel(val modelType: String, period: Int, alpha: Double, beta: Double, gamma: Double)
	extends Serializable {

	private val additive = modelType == "additive"

	/** Sum of squared one-step errors over ts from index period on. */
	def sse(ts: Vector): Double = smooth(ts.toArray)._1

	/** Fills dest with dest.size forecasts past the end of ts and returns them. */
	def forecast(ts: Vector, dest: Vector): Vector = {
		val x = ts.toArray
		val (_, level, trend, season) = smooth(x)
		// toArray of a DenseVector is its own array, so dest is filled in place
		val values = dest.toArray
		values.indices.foreach { h =>
			val s = season((x.length + h) % period)
			values(h) = if (additive) level + (h + 1) * trend + s else (level + (h + 1) * trend) * s
		}
		Vectors.dense(values)
	}

	/**
	 * Runs the smoothing over x. The trend starts as the change between the means of the first
	 * two periods, the level as the first period's mean moved to its last point, and the season
	 * as the first period's values off (or over) that trend line. Returns the SSE and the final
	 * level, trend and season (indexed by time mod period).
	 */
	private def smooth(x: Array[Double]): (Double, Double, Double, Array[Double]) = {
		val mean1 = x.slice(0, period).sum / period
		val mean2 = x.slice(period, 2 * period).sum / period
		var trend = (mean2 - mean1) / period
		var level = mean1 + trend * (period - 1) / 2
		val season = Array.tabulate(period) { i =>
			val base = mean1 + trend * (i - (period - 1) / 2.0)
			if (additive) x(i) - base else x(i) / base
		}

		var sse = 0.0
		(period until x.length).foreach { t =>
			val s = season(t % period)
			val predicted = if (additive) level + trend + s else (level + trend) * s
			sse += (x(t) - predicted) * (x(t) - predicted)

			val newLevel =
				if (additive) alpha * (x(t) - s) + (1 - alpha) * (level + trend)
				else alpha * (x(t) / s) + (1 - alpha) * (level + trend)
			trend = beta * (newLevel - level) + (1 - beta) * trend
			season(t % period) =
				if (additive) gamma * (x(t) - newLevel) + (1 - gamma) * s
				else gamma * (x(t) / newLevel) + (1 - gamma) * s
			level = newLevel
		}
		(sse, level, trend, season)
	}
}
