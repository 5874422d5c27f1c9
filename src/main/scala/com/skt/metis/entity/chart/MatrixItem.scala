/*
 * Names a grid of doubles with an optional label array and row and column names; the auxiliary
 * constructor leaves label null.
 */
package com.skt.metis.entity.chart

case class MatrixItem(name: String, data: Array[Array[Double]], label: Array[Double] = null,
                      rows: Array[String] = null, cols: Array[String] = null) {

  def this(name: String, data: Array[Array[Double]], rows: Array[String], cols: Array[String]) {
    this(name, data, null, rows, cols)
  }
}
