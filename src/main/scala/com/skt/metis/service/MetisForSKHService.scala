/*
 * Declares train and evaluate entry points for PCA, KDTW, HT2 scoring, lasso, decision trees,
 * random forests, GBT, SVM, ANOVA, correlation, association rules and several feature selectors.
 * Every method takes a SparkSession and an input DataFrame and returns a DataFrame. Options arrive
 * in one of four forms: a java.util.Map keyed by String, a positional Array of Object (lasso), an
 * Array of String (ANOVA), or no options at all. Each evaluate method takes a second DataFrame,
 * paramSet, besides the data set.
 */
package com.skt.metis.service

import java.util.{Map => JMap}

import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Most option-taking methods here use JMap, the renamed java.util.Map, rather than the positional
 * Array used by MetisForSECService.
 */
trait MetisForSKHService {
  // pca
  def trainPCA(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // kdtw
  def trainKDTW(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame
  /**
   * Takes the same Map-based options as trainKDTW, plus the paramSet frame.
   */
  def evaluateKDTW(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // ht2
  def trainHT2(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // ht2 score on wafers
  def trainHT2OnWafers(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame
  /**
   * Has a matching train method, whereas evaluateHT2OnParameters below has no train method
   * declared in this trait.
   */
  def evaluateHT2OnWafers(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // ht2 score on parameters
  def evaluateHT2OnParameters (spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // L1: lasso
  def trainLASSO(spark: SparkSession, dataSet: DataFrame, parameters: Array[Object]): DataFrame
  /**
   * Unlike trainLASSO, this takes no options argument, only the data set and paramSet.
   */
  def evaluateLASSO(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame

  // decision tree
  def trainDTClassifier(spark: SparkSession, dataSet: DataFrame): DataFrame
  /**
   * The tree methods take no options argument, so their signatures carry no settings.
   */
  def evaluateDTClassifier(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame
  /**
   * Shares the classifier's signature and differs only in name.
   */
  def trainDTRegressor(spark: SparkSession, dataSet: DataFrame): DataFrame
  def evaluateDTRegressor(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame

  // random forest
  def trainRFClassifier(spark: SparkSession, dataSet: DataFrame): DataFrame
  /**
   * Like the decision tree methods, the random forest methods take no options.
   */
  def evaluateRFClassifier(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame
  def trainRFRegressor(spark: SparkSession, dataSet: DataFrame): DataFrame
  def evaluateRFRegressor(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame

  // gbt
  def trainGBTClassifier(spark: SparkSession, dataSet: DataFrame): DataFrame
  /**
   * The GBT methods follow the same option-free pattern as the other tree models.
   */
  def evaluateGBTClassifier(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame
  def trainGBTRegressor(spark: SparkSession, dataSet: DataFrame): DataFrame
  def evaluateGBTRegressor(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame

  // feature selection with decision tree
  def trainDTSelector(spark: SparkSession, dataSet: DataFrame): DataFrame

  // feature importance with random forest
  def trainRFSelector(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // feature selection with gbt
  def trainGBTSelector(spark: SparkSession, dataSet: DataFrame): DataFrame

  // feature selection with mutual information
  def trainMutualInfoFS(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // svm
  def trainSVM(spark: SparkSession, dataSet: DataFrame): DataFrame
  /**
   * Takes no options, as trainSVM does.
   */
  def evaluateSVM(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame

  // one-way anova test
  def trainANOVA(spark: SparkSession, dataSet: DataFrame, parameters: Array[String]): DataFrame
  /**
   * Drops the Array[String] options that trainANOVA takes.
   */
  def evaluateANOVA(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame

  // correlation
  def trainCorrelation(spark: SparkSession, dataSet: DataFrame): DataFrame

  // association rule
  def trainAssociation(spark: SparkSession, dataSet: DataFrame): DataFrame

  // feature selection with fvalue
  def trainFS(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame

  // least angle regression
  def trainLARSSelector(spark: SparkSession, dataSet: DataFrame, parameters: JMap[String, Object]): DataFrame
}
