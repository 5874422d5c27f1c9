/*
 * Mines frequent itemsets from the string arrays in "values2" with FPGrowth at minimum support
 * 0.2. It derives rules with confidence of at least 0.8 and returns every rule, with support,
 * confidence and lift, in a one-row ResponseEntity DataFrame.
 */
package com.skt.metis.service.usecase.skh

import com.skt.metis.algs.fpm._
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart._
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.mutable.{ArrayBuffer, WrappedArray}

object AssociationAnalysis {

  def run(spark: SparkSession, dataSet: DataFrame) : DataFrame = {

    val rawData = dataSet.select("values2").rdd
                         .map  { case row =>
                           val features = row.getAs[WrappedArray[String]](0)
                           features.toArray[String]
                         }

    val fpg = new FPGrowth()
      .setMinSupport(0.2)
      .setNumPartitions(10)
    val fpgRunOutput = fpg.run(rawData)

    val minConfidence = 0.8
    // collect brings every rule to the driver, so the rule count is bounded by driver memory.
    val ruleResult = fpgRunOutput.generateAssociationRules(minConfidence).collect()

    val ruleItems = new ArrayBuffer[RuleItem]()
    ruleResult.foreach { rule =>
      ruleItems += RuleItem(rule.antecedent, rule.consequent, rule.support, rule.confidence, rule.lift)
    }

    val responseEntity = new ResponseEntity(ruleItems.toArray)

    spark.createDataFrame(Seq(
      responseEntity
    ))
  }

}
