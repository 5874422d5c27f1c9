/*
 * Response payload that bundles a step label with optional chart, info, matrix and rule arrays.
 * Every field defaults to null, so sections that are not supplied stay null rather than empty.
 */
package com.skt.metis.entity

import com.skt.metis.entity.chart._

case class ResponseEntity(
    step : String = null,
    chart: Array[Chart] = null,
    info : Array[InfoItem] = null,
    matrix: Array[MatrixItem] = null,
    rule: Array[RuleItem] = null) {

    /**
     * Each auxiliary constructor fills only the sections it names and leaves step and the rest
     * null.
     */
    def this(chart : Array[Chart], info : Array[InfoItem]) =
        this(null, chart, info, null, null)

    def this(chart : Array[Chart], info : Array[InfoItem], matrix: Array[MatrixItem]) =
        this(null, chart, info, matrix, null)

    def this(chart : Array[Chart]) =
        this(null, chart, null, null, null)

    def this(info : Array[InfoItem]) =
        this(null, null, info, null, null)

    def this(matrix: Array[MatrixItem]) =
        this(null, null, null, matrix, null)

    def this(rule: Array[RuleItem]) =
        this(null, null, null, null, rule)
}
