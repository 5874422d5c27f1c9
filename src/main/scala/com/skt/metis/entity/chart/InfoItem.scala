/*
 * Holds one keyed chart entry whose payload sits in a scalar, array, nested arrays, matrix or
 * text; unset fields stay NaN or null, so readers must test before use. RuleItem carries one
 * association rule with support, confidence and lift.
 */
package com.skt.metis.entity.chart

case class InfoItem(key: String,
                    value: Double = Double.NaN,
                    values: Array[Double] = null,
                    multipleValues: Array[Array[Double]] = null,
                    matrix: MatrixItem = null,
                    text: Array[String] = null) {

  def this(key: String, value: Double) {
    this(key, value, null, null, null, null)
  }

  def this(key: String, values: Array[Double]) {
    this(key, Double.NaN, values, null, null, null)
  }

  /**
   * Only auxiliary constructor that sets multipleValues, alongside the scalar; values, matrix and
   * text stay null.
   */
  def this(key: String, value: Double, multipleValues: Array[Array[Double]]) {
    this(key, value, null, multipleValues, null, null)
  }

  def this(key: String, text: Array[String]) {
    this(key, Double.NaN, null, null, null, text)
  }

  def this(key: String, value: Double, text: Array[String]) {
    this(key, value, null, null, null, text)
  }

  def this(key: String, matrix: MatrixItem) {
    this(key, Double.NaN, null, null, matrix, null)
  }
}

case class RuleItem(antecedent: Array[String], consequent: Array[String],
                    support: Double, confidence: Double, lift: Double)
