package com.skt.metis.algs.clustering

import scala.collection.mutable.{ArrayBuffer, BitSet}

import breeze.linalg.{squaredDistance => breezeSquaredDistance}
import it.unimi.dsi.fastutil.ints.{IntArrayFIFOQueue, IntArrayList}
import org.apache.spark.mllib.linalg.{Vector => SparkVector}
import org.apache.spark.mllib.regression.LabeledPoint

import com.skt.metis.util.BreezeUtils.asBreeze

class LocalDBSCAN(epsilon: Double, minPts: Int) extends Serializable {
  import DBSCAN.PointType
  import DBSCAN.ClusteredVector
  import LocalDBSCAN.{LocalDBSCANVector, LocalDBSCANModel}

  /**
   * Builds the symmetric epsilon-neighbourhood of every point in O(n²) pairs. Each list starts
   * with the point itself, so a point's own entry counts toward minPts.
   */
  def createNeighborsMap(data: Array[LocalDBSCANVector], squaredEpsilon: Double): Array[IntArrayList] = {
    val neighborsMap = Array.fill(data.length)(new IntArrayList())
    var i = 0
    while (i < data.length) {
      val brzPointI = asBreeze(data(i).vector)
      neighborsMap(i).add(i)
      var j = i + 1
      while (j < data.length) {
        // Compares squared distances so no square root is needed; the caller must pass epsilon
        // squared.
        if (breezeSquaredDistance(brzPointI, asBreeze(data(j).vector)) <= squaredEpsilon) {
          neighborsMap(i).add(j)
          neighborsMap(j).add(i)
        }
        j += 1
      }
      i += 1
    }
    neighborsMap
  }

  def train(data: Iterable[LabeledPoint]): LocalDBSCANModel = {
    // The label becomes the point id, truncated to a Long, so fractional labels lose their
    // fraction.
    val points = data.view.map(v => LocalDBSCANVector(v.label.toLong, v.features)).toArray

    var clusterId = 0

    val result = new ArrayBuffer[ClusteredVector]()

    val visited = new BitSet()

    // neighborsMap(i) holds the neighbors of the ith data point, including itself
    val neighborsMap = createNeighborsMap(points, epsilon * epsilon)

    var i = 0
    while (i < points.length) {
      val point = points(i)

      if (!visited.contains(i)) {
        if (neighborsMap(i).size >= minPts) {
          // new cluster starting from point x_i
          // expand clusters
          // construct the cluster with points density-reachable from x_i
          // add them to result

          val queue = new IntArrayFIFOQueue()
          queue.enqueue(i)

          do {
            val neighbor = queue.dequeueInt()
            // a point may have been queued more than once; handle it only the first time
            if (!visited.contains(neighbor)) {
              visited.add(neighbor)
              // Only core points enqueue their neighbours; border points end the expansion along
              // that path.
              val isCore = neighborsMap(neighbor).size >= minPts
              val pt = if (isCore) {
                val neighborNeighbors = neighborsMap(neighbor)
                var j = 0
                val length = neighborNeighbors.size
                while (j < length) {
                  val neighborNeighbor = neighborNeighbors.getInt(j)
                  if (!visited.contains(neighborNeighbor)) {
                    queue.enqueue(neighborNeighbor)
                  }
                  j += 1
                }
                PointType.Core
              } else PointType.Border
              result += ClusteredVector(clusterId, points(neighbor).id, pt, points(neighbor).vector)
            }
          } while(!queue.isEmpty)

          // reached the end of the cluster
          // start with a new cluster id in the next run
          clusterId = clusterId + 1

        } else {
          // not a core point: record it as noise
          result += ClusteredVector(-1, point.id, PointType.Noise, point.vector)
        }
      }
      i += 1
    }
    // A point first recorded as noise and later reached from a core point is a border point, so
    // its noise record is dropped.
    val clusteredIds = result.filter(_.pointType != PointType.Noise).map(_.label).toSet
    // Cluster ids run from 0 to clusterId - 1, so clusterId is the cluster count; noise uses -1.
    LocalDBSCANModel(clusterId, result.filterNot(v => v.pointType == PointType.Noise && clusteredIds(v.label)))
  }
}

object LocalDBSCAN extends Serializable {
  private case class LocalDBSCANVector(id: Long, vector: SparkVector)
  case class LocalDBSCANModel(
    totalClusters: Int,
    clusteredPoints: Seq[DBSCAN.ClusteredVector])
}
