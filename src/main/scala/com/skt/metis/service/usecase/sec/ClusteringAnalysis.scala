package com.skt.metis.service.usecase.sec

import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.{Chart, ChartItem, InfoItem}
import org.apache.spark.mllib.clustering.KMeans
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.mutable.ArrayBuffer

object ClusteringAnalysis {

  /**
    * @return (key, value) pair of RDD
    */
  private def readDataSet( dataSet : DataFrame ): RDD[(String, org.apache.spark.mllib.linalg.Vector)] = {
    // Positions 0 and 1 follow this select order: a string key, then an array of doubles.
    dataSet.select("key", "values").rdd.map {
      row =>
        val label = row.getString(0)
        /* Note: the array column is read as a WrappedArray, not an Array,
         *       so it has to be converted to Array[Double] explicitly
         */
        val features = row.getAs[scala.collection.
                                 mutable.WrappedArray[Double]](1)

        (label, Vectors.dense(features.toArray))
    }.cache()
  }

  /**
    * Building a KMeans Clustering Model
    */
  def buildKMeansModel(spark : SparkSession,
                       dataSet : DataFrame,
                       numClusters : String): DataFrame = {
    val rawData = readDataSet(dataSet)

    // Cached because KMeans passes over the points once per iteration and computeCost traverses
    // them again.
    val points = rawData.map( _._2 ).cache()

    val numIterations = 20

    /* Building a KMeans Clustering Model */
    val algorithm = new KMeans()

    // A non-numeric numClusters throws NumberFormatException here, and KMeans rejects a k below 1.
    algorithm.setK(numClusters.toInt)
    algorithm.setMaxIterations(numIterations)

    val model = algorithm.run(points)

    /* Predict values for raw data for using a model */
    val valuesAndPreds = rawData.map{ point =>
      val prediction = model.predict(point._2)
      (point._1, point._2, prediction)
    }

    val kMeansChartItems = new ArrayBuffer[ChartItem]()

    // Predicted cluster ids run from 0 to k-1, so this loop covers every point; a cluster with no
    // points yields empty arrays.
    for ( i <- 0 until numClusters.toInt ) {
       // Only the first two feature values are plotted, so each vector needs at least two
       // dimensions or this throws.
       val clusters = valuesAndPreds.filter( _._3 == i ).map( x => (x._1, x._2(0), x._2(1) ) )

       val clusterChart = new ChartItem(i.toString,
                                         "dot",
                                         clusters.map(_._2).collect(),
                                         clusters.map(_._3).collect(),
                                         null,
                                         clusters.map(_._1).collect())

       kMeansChartItems += clusterChart
    }

    /* Cluster centers, plotted by their first two dimensions */
    val clusterCenters = model.clusterCenters

    val centerChart = new ChartItem("clusterCenters",
                                    "dot",
                                     // Assumes at least two feature dimensions.
                                    clusterCenters.map( _(0) ),
                                    clusterCenters.map( _(1) ))

    kMeansChartItems += centerChart

    val KMeansChart = new Chart("KMeans Clustering Plot", "scatter",
                                kMeansChartItems.toArray)

    /* Evaluate clustering by computing Within Set Sum of Squared Errors */
    val WSSSE = new InfoItem( "WSSSE", model.computeCost(points) )

    // The chart and the cost go back as a single-row DataFrame.
    val array = Seq(new ResponseEntity(Array(KMeansChart), Array(WSSSE)))

    spark.createDataFrame(array)
  }

  /**
    * Evaluate a KMeans Clustering Model with Optimal K
    */
  def evaluateKMeansModel(spark: SparkSession, dataSet : DataFrame,
                          paramSet : DataFrame): DataFrame = {
    println("Not implemented.")

    null
  }
}
