/*
 * Declares train entry points for regression, k-means, ARIMA and Holt-Winters, plus an evaluate
 * step for regression. Each takes a SparkSession, an input DataFrame and an untyped positional
 * Array of options, and returns a DataFrame. Only evaluateLR also takes a paramSet frame.
 */
package com.skt.metis.service

import org.apache.spark.sql.{DataFrame, SparkSession}

trait MetisForSECService {
  // regression
  def trainLR(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame

  def evaluateLR(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame, parameters: Array[Object]): DataFrame

  // kmeans clustering
  def trainKMeans(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame

  // arima
  def trainARIMA(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame

  // holt-winters
  def trainHoltWinters(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame
}
