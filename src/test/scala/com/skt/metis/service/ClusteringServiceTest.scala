/*
 * Runs trainKMeans with k given as "3" on fifteen points, five around each of three far-apart
 * centres. It checks the cluster charts, the centres found and the cost.
 */
package com.skt.metis.service

import java.util

import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.service.usecase.MetisForSECServiceImpl
import com.skt.metis.util.KVModel

class ClusteringServiceTest {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  @Test def kMeansGroupsTheNearPoints(): Unit = {
    val centers = Map("a" -> (0.0, 0.0), "b" -> (10.0, 0.0), "c" -> (5.0, 8.0))
    val offsets = Seq((0.0, 0.0), (0.5, 0.0), (0.0, 0.5), (-0.5, 0.0), (0.0, -0.5))
    val rows = new util.ArrayList[KVModel]()
    for ((name, (cx, cy)) <- centers; ((dx, dy), i) <- offsets.zipWithIndex)
      // Each key is the centre letter plus an index. The third value is 1.0 for every point, so it
      // adds no spread.
      rows.add(new KVModel(s"$name$i", util.Arrays.asList(Double.box(cx + dx), Double.box(cy + dy), Double.box(1.0))))
    val result = new MetisForSECServiceImpl()
      .trainKMeans(spark, spark.createDataFrame(rows, classOf[KVModel]), Array[Object]("3"))
      .as[ResponseEntity].head()

    val items = result.chart(0).chartItem
    assertEquals(Seq("0", "1", "2", "clusterCenters"), items.map(_.name).toSeq)
    // each cluster holds exactly the five points of one center
    val members = items.take(3).map(_.text.map(_.take(1)).toSet)
    members.foreach(m => assertEquals(1, m.size))
    assertEquals(Set("a", "b", "c"), members.flatten.toSet)
    items.take(3).foreach(i => assertEquals(5, i.text.length))
    // the centers sit on the true centers, so the cost is the spread alone
    val found = items(3).x.zip(items(3).y).toSet
    assertEquals(centers.values.toSet, found)
    // The offsets are symmetric, so each cluster mean is the true centre. Four of the five points
    // lie 0.5 away, giving 4 x 0.25 per cluster and 3 in all.
    assertEquals(4 * 0.25 * 3, result.info(0).value, 1e-9)
  }
}
