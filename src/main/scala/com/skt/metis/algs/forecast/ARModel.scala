package com.skt.metis.algs.forecast

/**
 * Autoregressive model x(t) = c + coefficients(0) x(t-1) + ... + coefficients(p-1) x(t-p) + noise,
 * as fitted by Autoregression.fitModel. c is 0 when the fit had no intercept.
 */
class ARModel(val c: Double, val coefficients: Array[Double]) extends Serializable
