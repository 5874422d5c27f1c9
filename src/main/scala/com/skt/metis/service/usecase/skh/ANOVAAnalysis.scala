/*
 * Runs a one-way ANOVA in which group i is the i-th entry of every row's "values" vector, for i
 * from 0 to nClass-1. obtainANOVA collects each group to the driver and passes all of them to
 * commons-math OneWayAnova. It takes the F value, the p-value and the test outcome at the given
 * significance level, and makeANOVAChart wraps them in a one-row ResponseEntity DataFrame.
 * evaluateANOVA ignores its inputs and returns a one-row chart of zeros.
 */
package com.skt.metis.service.usecase.skh

import org.apache.commons.math3.stat.inference.OneWayAnova
import org.apache.spark.sql.{DataFrame, SparkSession}
import com.skt.metis.entity.chart._
import com.skt.metis.entity.ResponseEntity
import scala.collection.mutable.{ListBuffer, WrappedArray}
import scala.collection.JavaConverters._

object ANOVAAnalysis {
  // Collects the classIdx-th entry of every row's "values" vector
  def getRawData(dataSet: DataFrame, classIdx: Int) : Array[Double] = {
    dataSet.select("key","values").rdd
      .map { case row =>
        // Index 1 is "values" after the select, and every vector needs more than classIdx entries
        // or this indexing throws.
        val feature = row.getAs[WrappedArray[Double]](1).toArray[Double]
        feature(classIdx)
      }.collect
  }

  def obtainANOVA(spark: SparkSession, dataSet: DataFrame, parameters : Array[String]) : DataFrame = {
    // parameters(0) is the group count and parameters(1) is the significance level, which
    // commons-math requires to lie in (0, 0.5].
    val nClass : Int = parameters(0).toInt
    val sigLev : Double = parameters(1).toDouble

    val oneWayAnova  = new OneWayAnova
    val allClass  = new ListBuffer[Array[Double]]()

    // Each pass runs a separate Spark job over the whole dataset. Commons-math throws unless there
    // are at least two groups with two or more values each.
    0 until nClass foreach { i =>
      allClass += getRawData(dataSet, i)
    }
    val fStatistics = oneWayAnova.anovaFValue(allClass.asJava)
    val pValue = oneWayAnova.anovaPValue(allClass.asJava)
    // True means equal group means are rejected at sigLev.
    val anovaResult = oneWayAnova.anovaTest(allClass.asJava, sigLev)

    println("fStatistcs: " + fStatistics)
    println("pValue: " + pValue)
    println("ANOVA test: " + anovaResult)

    makeANOVAChart(spark, fStatistics, pValue, anovaResult)
  }

  def makeANOVAChart(spark: SparkSession, valueOfFStatistics: Double, valueOfPValue: Double, valueOfAnovaResult: Boolean) : DataFrame = {
    val fStatistics = InfoItem("fStatistics",valueOfFStatistics)
    val pValue = InfoItem("pVal",valueOfPValue)
    // The Boolean becomes 1.0 or 0.0 so that all three items carry doubles.
    val anovaResult = InfoItem("anovaResult", valueOfAnovaResult match {
      case true => 1.0
      case false => 0.0
    })

    val chart =  new ResponseEntity(Array(fStatistics, pValue, anovaResult))

    spark.createDataFrame(Seq(chart))
  }

  def evaluateANOVA(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame) : DataFrame = {
    val vDummyArray = Array(0.0, 0.0, 0.0, 0.0)
    val tDummyItem = new ChartItem("Dummy","bar", null, vDummyArray)

    val chart = new Chart("Residual", "histogram", Array(tDummyItem))

    spark.createDataFrame(Seq(chart))
  }
}
