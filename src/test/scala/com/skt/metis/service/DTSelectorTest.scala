/*
 * Runs trainDTSelector on 40 rows whose label alternates between 0 and 1. It checks that the
 * Decision Tree chart ranks feature 1 first, with a value of 1.0.
 */
package com.skt.metis.service

import java.util.Arrays

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark
import com.skt.metis.entity.chart.Chart
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class DTSelectorTest {

  @Test def decisionTreeRanksTheDecidingFeatureFirst(): Unit = {
    // The class follows feature 1 alone; features 0 and 2 are noise.
    val random = new scala.util.Random(3)
    val rows = (0 until 40).map { i =>
      val label = i % 2
      new KVModel("r" + i, label.toString,
        Seq(random.nextDouble(), label * 5 + random.nextDouble(), random.nextDouble()).map(Double.box).asJava)
    }
    val df = spark.createDataFrame(rows.asJava, classOf[KVModel])
    val result = new MetisForSKHServiceImpl().trainDTSelector(spark, df)
    // The chart fields are read by position from generic Rows.
    val chart = result.select("chart").head.getSeq[org.apache.spark.sql.Row](0).head
    assertEquals("Decision Tree", chart.getString(0))
    // Feature 1 lies in [5, 6) for label 1 and in [0, 1) for label 0, so a single split separates
    // the classes.
    assertEquals("1", chart.getSeq[String](3).head)
    assertEquals(1.0, chart.getSeq[org.apache.spark.sql.Row](2).head.getSeq[Double](3).head, 1e-9)
  }
}
