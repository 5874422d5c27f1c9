package com.skt.metis.algs.regression.vo

import org.apache.spark.mllib.regression.LinearRegressionModel

/**
 * Pairs a fitted linear regression model with its MSE and the step size it was trained with.
 */
case class LRVO(model: LinearRegressionModel, MSE: Double, stepSize: Double)
