/*
 * Implements the SEC service by reading positional options and delegating to RegressionAnalysis,
 * ForecastAnalysis and ClusteringAnalysis. Each train method casts fixed Array positions to
 * String. A too-short array throws ArrayIndexOutOfBoundsException, and a non-String element throws
 * ClassCastException, both before any analysis call. Counts such as forecasts and clusters are
 * passed on as Strings and are not parsed here.
 */
package com.skt.metis.service.usecase

import com.skt.metis.service.MetisForSECService
import com.skt.metis.service.usecase.sec.{RegressionAnalysis, ForecastAnalysis, ClusteringAnalysis}

import org.apache.spark.sql.{DataFrame, SparkSession}

class MetisForSECServiceImpl extends MetisForSECService {

  override def trainLR(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame = {
    // Reads positions 0 and 1, so at least two elements are needed; any extra elements are
    // ignored.
    val mode = parameters(0).asInstanceOf[String]
    val interval = parameters(1).asInstanceOf[String]

    RegressionAnalysis.buildLRModel(spark, dataSet, mode, interval)
  }

  /**
   * Because headOption is used, an empty array passes None instead of throwing, unlike the train
   * methods. A null first element passes Some(null).
   */
  override def evaluateLR(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame, parameters: Array[Object]): DataFrame = {
    // Position 0, where given, is the mode the model was trained in, as for trainLR.
    RegressionAnalysis.evaluateLRModel(spark, dataSet, paramSet, parameters.headOption.map(_.asInstanceOf[String]))
  }

  /**
   * Reads the forecast count from position 0 and the granularity from position 1.
   */
  override def trainHoltWinters(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame = {
    val numForecasts = parameters(0).asInstanceOf[String]
    val granularity = parameters(1).asInstanceOf[String]

    ForecastAnalysis.buildHoltWintersModel(spark, dataSet, numForecasts, granularity)
  }

  /**
   * Uses the same two-position layout as trainHoltWinters and differs only in the builder it
   * calls.
   */
  override def trainARIMA(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame = {
    val numForecasts = parameters(0).asInstanceOf[String]
    val granularity = parameters(1).asInstanceOf[String]

    ForecastAnalysis.buildARIMAModel(spark, dataSet, numForecasts, granularity)
  }

  override def trainKMeans(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame = {
    // Reads only position 0, so a one-element array is enough.
    val numClusters = parameters(0).asInstanceOf[String]

    ClusteringAnalysis.buildKMeansModel(spark, dataSet, numClusters)
  }
}
