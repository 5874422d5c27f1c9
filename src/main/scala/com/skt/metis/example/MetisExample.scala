package com.skt.metis.example

import java.util.Arrays

import scala.collection.JavaConverters._

import org.apache.spark.sql.SparkSession

import com.skt.metis.service.usecase.{MetisForSECServiceImpl, MetisForSKHServiceImpl}
import com.skt.metis.util.KVModel

/**
 * The host's part: builds input rows from KVModel beans, calls both services and prints the results.
 */
object MetisExample {

  private def row(key: String, values: Double*): KVModel =
    new KVModel(key, values.map(Double.box).asJava)

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .master("local[2]")
      .appName("MetisExample")
      .config("spark.ui.enabled", "false")
      .getOrCreate()

    // trainCorrelation reads the first two rows as the series x and y.
    val series = spark.createDataFrame(Arrays.asList(
      row("x", 1, 2, 3, 4, 5, 6, 7, 8),
      row("y", 2.1, 3.9, 6.2, 8.1, 9.8, 12.2, 13.9, 16.1)), classOf[KVModel])
    val correlation = new MetisForSKHServiceImpl().trainCorrelation(spark, series)
    correlation.select("info").show(false)

    // trainKMeans clusters the rows' values into k groups.
    val points = spark.createDataFrame(Arrays.asList(
      row("a1", 1.0, 1.1), row("a2", 1.2, 0.9), row("a3", 0.8, 1.0),
      row("b1", 8.0, 8.2), row("b2", 8.1, 7.9), row("b3", 7.9, 8.0)), classOf[KVModel])
    val clusters = new MetisForSECServiceImpl().trainKMeans(spark, points, Array[Object]("2"))
    clusters.select("chart", "info").show(false)

    spark.stop()
  }
}
