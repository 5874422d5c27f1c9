/*
 * Named chart of a given type holding its item series and optional axis labels.
 */
package com.skt.metis.entity.chart

case class Chart(name: String, types: String, chartItem: Array[ChartItem], axis: Array[String] = null)
