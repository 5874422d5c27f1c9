/*
 * Computes the correlation of two numeric series through Spark MLlib, then turns the coefficient
 * into a t statistic and a one-sided p-value. The results are returned in an immutable
 * CorrelationModel.
 */
package com.skt.metis.algs.stat

import scala.math.{pow, sqrt}

import org.apache.commons.math3.distribution.TDistribution
import org.apache.spark.rdd.RDD
import org.apache.spark.mllib.linalg.{Matrix, Vector}
import org.apache.spark.mllib.stat.Statistics

object Correlation {

    def fitModel(seriesX: RDD[Double], seriesY: RDD[Double], option: String): CorrelationModel = {
        val correlation:Double = Statistics.corr(seriesX, seriesY, option);

        // Degrees of freedom are the number of pairs minus two, so at least three values are
        // needed, because TDistribution rejects non-positive degrees of freedom.
        val degreeOfFreedom = seriesX.count() - 2;

        // t statistic of the correlation coefficient
        val testStatistics = correlation *  sqrt(degreeOfFreedom) / sqrt(1 - pow(correlation, 2))

        val tdist = new TDistribution(degreeOfFreedom)
        // Only the upper tail is used, so a strongly negative r gives a p-value near 1. For
        // example, r = 0.5 over 12 pairs gives df = 10, t ≈ 1.83 and p ≈ 0.05.
        val pvalue = 1 - tdist.cumulativeProbability(testStatistics)

        new CorrelationModel(correlation, testStatistics, degreeOfFreedom, pvalue)
    }

    def fitModel(X: RDD[Vector], option: String): CorrelationModel = {
        val correlation: Matrix = Statistics.corr(X, option);
        correlation.toArray.foreach(println)

        null
    }
}

class CorrelationModel (val correlation: Double,
                        val testStatistics: Double,
                        val degreeOfFreedom: Double,
                        val pvalue: Double) {

}
