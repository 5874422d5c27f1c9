/*
 * Tests trainKDTW and evaluateKDTW on three five-point series with a windowSize of 0.1. Training
 * must report the middle series with the value 1.0 and its points. Evaluation must report a
 * distance of 0 for identical series and 4 between the two flat lines.
 */
package com.skt.metis.service

import scala.collection.JavaConverters._

import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.InfoItem
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class KDTWServiceTest {
  import spark.implicits._

  private def df(series: (String, Seq[Double])*): DataFrame =
    spark.createDataFrame(series.map { case (k, v) => new KVModel(k, v.map(Double.box).asJava) }.asJava, classOf[KVModel])

  /**
   * The map is filled in the constructor and shared by every service call in the test.
   */
  private val params = new java.util.HashMap[String, Object]()
  params.put("windowSize", Double.box(0.1))

  // a flat line, a ramp shifted by 1 and a flat line at 4: the ramp lies between the other two
  private val low = Seq(0.0, 0.0, 0.0, 0.0, 0.0)
  private val mid = Seq(1.0, 1.5, 2.0, 2.5, 3.0)
  private val high = Seq(4.0, 4.0, 4.0, 4.0, 4.0)

  @Test def trainKDTWPicksTheSeriesClosestToAllAndEvaluateMeasuresDistance(): Unit = {
    val service = new MetisForSKHServiceImpl()
    val medoid = service.trainKDTW(spark, df("low" -> low, "mid" -> mid, "high" -> high), params)
      .as[ResponseEntity].collect().head.info.head
    // The key of the info item names the chosen series.
    assertEquals("mid", medoid.key)
    assertEquals(1.0, medoid.value, 0.0)
    assertArrayEquals(mid.toArray, medoid.values, 0.0)

    // Each side goes in as a one-row DataFrame, and the first info item holds the result.
    def distance(a: Seq[Double], b: Seq[Double]): InfoItem =
      service.evaluateKDTW(spark, df("a" -> a), df("b" -> b), params).as[ResponseEntity].collect().head.info.head
    assertEquals("distance", distance(mid, mid).key)
    assertEquals(0.0, distance(mid, mid).value, 0.0)
    // every point of the flat lines lies 4 apart, whatever the warping path
    assertEquals(4.0, distance(low, high).value, 1e-12)
  }
}
