/*
 * Runs trainAssociation on ten baskets and checks that exactly one rule, bread to butter,
 * survives, along with its measures.
 */
package com.skt.metis.service

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class AssociationTest {

  @Test def trainAssociationCountsRulesFromBaskets(): Unit = {
    import spark.implicits._
    // bread 6, butter 7, both 5, milk 2 (always alone) of 10 baskets
    val baskets = Seq.fill(5)(Seq("bread", "butter")) ++ Seq(Seq("bread")) ++
      Seq.fill(2)(Seq("butter")) ++ Seq.fill(2)(Seq("milk"))
    // Each basket becomes a KVModel with key 0.0 and its items as a Java list.
    val df = spark.createDataFrame(baskets.map(b => new KVModel(0.0, b.asJava)).asJava, classOf[KVModel])

    val rules = new MetisForSKHServiceImpl().trainAssociation(spark, df).as[ResponseEntity].collect().head.rule
    // butter -> bread has confidence 5/7 < 0.8 and milk is in no pair, so one rule is left
    assertEquals(1, rules.length)
    val r = rules.head
    assertArrayEquals(Array[Object]("bread"), r.antecedent.toArray[Object])
    assertArrayEquals(Array[Object]("butter"), r.consequent.toArray[Object])
    // Support is 5 of 10 baskets and confidence is 5 of the 6 bread baskets. Lift divides that
    // confidence by butter's share, 7 in 10.
    assertEquals(0.5, r.support, 1e-12)
    assertEquals(5.0 / 6, r.confidence, 1e-12)
    assertEquals((5.0 / 6) / 0.7, r.lift, 1e-12)
  }
}
