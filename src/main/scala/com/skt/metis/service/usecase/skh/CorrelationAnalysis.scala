/*
 * Runs a Pearson correlation test between two series and returns it together with a scatter plot
 * of one series against the other. The first collected row supplies x and the second supplies y,
 * so the input needs at least two rows. Both series are pulled to the driver and re-parallelized
 * for Correlation.fitModel.
 */
package com.skt.metis.service.usecase.skh

import com.skt.metis.algs.stat.Correlation
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.{Chart, ChartItem, InfoItem}
import com.skt.metis.util.Converters
import org.apache.spark.sql.{DataFrame, SparkSession}

object CorrelationAnalysis {

  def run(spark: SparkSession, dataSet: DataFrame): DataFrame = {
    // Collect brings every row to the driver, and the resulting row order decides which series
    // becomes x and which becomes y.
    val rawData = Converters.DFtoRDD(dataSet, "key", "values", true)
      .map(v => (v._1, v._2.toArray)).collect()

    val x = rawData(0)._2
    val xRDD = spark.sparkContext.parallelize(x)
    val y = rawData(1)._2
    val yRDD = spark.sparkContext.parallelize(y)

    val corrResult = Correlation.fitModel(xRDD, yRDD, "pearson")
    println(corrResult.correlation, corrResult.pvalue, corrResult.testStatistics, corrResult.degreeOfFreedom)

    val chartItem = new ChartItem("scatter", "dot", x, y)
    val chart = new Chart("Scatter plot", "scatter", Array(chartItem))

    // The chart and the four test statistics share one response entity, giving a single-row
    // DataFrame.
    val array = Array(new ResponseEntity(
      Array(
        chart
      ),
      Array(
        InfoItem("correlation", corrResult.correlation),
        InfoItem("p-value", corrResult.pvalue),
        InfoItem("testStatistics", corrResult.testStatistics),
        InfoItem("degreeOfFreedom", corrResult.degreeOfFreedom)
      )
    ))

    spark.createDataFrame(array)
  }
}
