package com.skt.metis.algs.clustering

import breeze.linalg.squaredDistance
import com.skt.metis.util.BreezeUtils._
import org.apache.spark.mllib.linalg.Vector
import org.apache.spark.rdd.RDD

import scala.collection.mutable.ArrayBuffer

/**
  * DBSCANUtils is a utility class for DBSCAN
  */
object DBSCANUtils {
  /**
    * Estimate a proper value of 'eps' parameter for DBSCAN algorithm. The estimation
    * is performed by sampling parameter 'sampleRatio' from 'data'. As a result, the
    * estimated proper 'eps' value is returned as a Double
    *
    * @param data: data points for DBSCAN
    * @param minPts: 'minPts' paramter for DBSCAN
    * @param sampleRatio: ratio for sampling, used to estimate 'eps' value
    * @return estimated proper value of 'eps' for the various DBSCAN algorithms
    */
  def estimateProperEpsilon(data: RDD[Vector],
                            minPts: Int,
                            sampleRatio: Double): Double = {
    // the number of partitions is used as the number of blocks
    val parallelism = data.getNumPartitions

    // extract sample data and attach SampleID
    val sample = data.sample(true, sampleRatio).zipWithIndex()

    // make data blocked to compute N-by-N distance
    val blocked = sample.groupBy(x => x._2 % parallelism)

    // Every block is paired with every block, itself included, so each sample also gets its zero
    // distance to itself.
    val cart1 = blocked.cartesian(blocked)

    // compute squared distances from each SamplePoint of one block to every point of the other block
    val cart2 = cart1.mapPartitions { iter =>
      iter.flatMap { case (left, right) =>
        val (leftArr, rightArr) = (left._2, right._2)
        val array = leftArr.map { case (vectorA, idxA) =>
          val bVectorA = asBreeze(vectorA)

          val partDists = ArrayBuffer[Double]()
          rightArr.foreach { case (vectorB, _) =>
            val bVectorB = asBreeze(vectorB)
            partDists += squaredDistance(bVectorA, bVectorB)
          }

          (idxA, partDists.toArray)
        }
        array
      }
    }

    // gather all distances of each SamplePoint
    val cart3 = cart2.reduceByKey(_ ++ _)

    // take the distance at index 'minPts' of the sorted distances for each Sample Point; a sample
    // of at most minPts points takes its farthest distance instead
    val noiseParams = cart3.mapPartitions {
      _.map(v => (v._1, v._2.sorted.apply(math.min(minPts, v._2.length - 1)))) }.collect

    // drop zero distances and sort by distance
    val qualified =
      noiseParams.filter(_._2 != 0.0).sortBy(_._2)

    // take the first distance followed by a gap over 100 times the preceding gap,
    // otherwise the median distance
    val dParam = qualified.indices.view.drop(1).filter { i =>
      // The last index has no next gap, and starting at 1 keeps i - 1 valid.
      if (i + 1  != qualified.length) {
        // Distances 1, 2, 3, 500: at i = 2 the gap 497 exceeds (3 - 2) * 100, so 3 is chosen.
        qualified(i + 1)._2 - qualified(i)._2 > (qualified(i)._2 - qualified(i - 1)._2) * 100
      } else {
        false
      }
    }.map(i => qualified(i)._2).headOption match {
      case Some(v) => v
      // An empty 'qualified' (an empty sample, or every distance zero) makes this index throw.
      case None => qualified(qualified.length / 2)._2
    }

    // Values were squared distances, so eps is returned on the original scale.
    math.sqrt(dParam)
  }
}
