/*
 * Generates an RDD of dense vectors scattered around a grid of cluster centres. Partitions split
 * the requested row count evenly, and each partition reseeds two generators from one driver-side
 * seed, so recomputing a partition reproduces its rows.
 */
package com.skt.metis.algs.rdd

import scala.util.Random

import org.apache.spark.annotation.DeveloperApi
import org.apache.spark.mllib.linalg.{Vectors, Vector}
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, SparkContext, TaskContext}

import com.skt.metis.util.PrimeUtils

class ClusteredRandomVectorRDD(sc: SparkContext,
                               size: Long,
                               dimension: Int,
                               numClusters: Int,
                               numPartitions: Int)
  extends RDD[Vector](sc, Nil) {

  // Number of cluster positions per dimension; their product is numClusters.
  // Surplus prime factors are multiplied together, missing dimensions get 1.
  private val numBins =  {
    val factorized = PrimeUtils.primeFactorization(numClusters)
    // With more prime factors than dimensions, factors are dealt out by index modulo dimension and
    // multiplied: factors 2, 2, 3 in two dimensions give bin counts 6 and 2.
    if (factorized.size > dimension) {
      factorized.zipWithIndex.groupBy(_._2 % dimension)
        .map(x => x._2.foldLeft(1){ case (acc, v) => acc * v._1}).toIndexedSeq
    } else {
      (factorized ++ (0 until (dimension - factorized.size)).map(x => 1)).toIndexedSeq
    }
  }

  // Drawn once on the driver, so every computation of a partition yields the same vectors.
  private val seed = Random.nextLong()

  private def generateVector(clusterRandom: Random, gaussianRandom: Random): Vector = {
    // Each coordinate is unit Gaussian noise around one of the centres 50, 100, …, 50·numBins(i).
    Vectors.dense(Array.tabulate[Double](dimension)(i =>
      gaussianRandom.nextGaussian() + (clusterRandom.nextInt(numBins(i)) + 1) * 50))
  }

  @DeveloperApi
  override def compute(split: Partition, context: TaskContext): Iterator[Vector] = {
    val clusteredSplit = split.asInstanceOf[ClusteredRandomVectorRDDPartition]
    // Even and odd offsets keep every generator seed distinct across partitions.
    val clusterRandom = new Random(seed + 2 * split.index)
    val gaussianRandom = new Random(seed + 2 * split.index + 1)
    Iterator.fill(clusteredSplit.size)(generateVector(clusterRandom, gaussianRandom))
  }

  override protected def getPartitions: Array[Partition] = {
    (0 until numPartitions).map(i => {
      // Integer division spreads the remainder: size 10 over 3 partitions gives 3, 3, 4.
      val start = ((i * size) / numPartitions)
      val end = (((i + 1) * size) / numPartitions)
      new ClusteredRandomVectorRDDPartition(i, (end - start).toInt)
    }).toArray
  }
}
