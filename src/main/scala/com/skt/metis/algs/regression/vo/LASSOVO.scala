package com.skt.metis.algs.regression.vo

import org.apache.spark.mllib.regression.LassoModel

/**
 * Pairs a fitted LASSO model with its MSE and the step size it was trained with.
 */
case class LASSOVO(model: LassoModel, MSE: Double, stepSize: Double)
