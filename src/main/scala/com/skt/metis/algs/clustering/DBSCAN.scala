/*
 * Clusters an RDD of vectors with DBSCAN. It splits the data's bounding box into boxes, clusters
 * each box locally, then joins local clusters that touch across box margins. buildPartitionProfile
 * picks the highest-variance columns, calculateCutPointsForSelectedColumns cuts each near its
 * histogram median, and buildPartitionByCutPoints splits the box at those cuts; each box also
 * carries an epsilon-shrunk core and an epsilon-extended copy. train copies points into boxes,
 * runs LocalDBSCAN per box, links close non-noise copies from different boxes, gives linked local
 * clusters one global id by a breadth-first walk, and relabels every point with a global id or -1
 * for noise.
 */
package com.skt.metis.algs.clustering

import scala.collection.mutable.{Set => MutableSet, Map => MutableMap, Queue => MutableQueue}

import breeze.linalg.squaredDistance

import org.apache.spark.mllib.linalg.{DenseVector, Vector}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.mllib.stat.MultivariateStatisticalSummary
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel

import com.skt.metis.util.BreezeUtils._

/**
 * epsilon is both the neighbourhood radius, compared as a squared distance against epsilon *
 * epsilon, and the width of every box margin; minPts is only passed on to LocalDBSCAN.
 */
class DBSCAN(
  epsilon: Double,
  minPts: Int) extends Serializable {
  import DBSCAN._

  def train(data: RDD[Vector]): DBSCANModel = {
    // The label is the point's zipWithIndex position, which later identifies copies of the same
    // point held by different boxes.
    val labeledData = data.zipWithIndex().map(v => new LabeledPoint(v._2.toDouble, v._1))
    val partitionProfile = buildPartitionProfile(data)
    val broadcastedProfile = data.sparkContext.broadcast(partitionProfile)

    val partitionedData = labeledData.mapPartitions { iter =>
      val profiles = broadcastedProfile.value
      iter.flatMap { v =>
        // A point goes to every box whose extended copy holds it, so points near a cut are
        // duplicated, and bounds are inclusive. Box ids run from 0 to n-1, so there is one group
        // per box.
        profiles.view.filter(_._4.contains(v.features)).map(p => (p._1, v))
      }
    }.groupByKey(partitionProfile.length)

    /*
     * Step #1 : local clustering
     */
    val clustered = partitionedData.flatMapValues { vectors =>
      (new LocalDBSCAN(epsilon, minPts).train(vectors)).clusteredPoints
    }.persist(StorageLevel.MEMORY_AND_DISK)

    /*
     * (partitionId, ClusteredVector(clusterId, label, point, type))
     */

    val mergeCandidates = clustered.mapPartitions { iter =>
      val profiles = broadcastedProfile.value
      iter.flatMap { case (outerPartitionId, point) =>
          // A candidate is a point that lies in another partition's extended box (so that
          // partition holds a copy too) but not strictly inside that box's epsilon-shrunk core,
          // i.e. within the margin where clusters of both partitions may touch.
          profiles.filter { p =>
            (p._1 != outerPartitionId) && p._4.contains(point.vector) && !p._3.strictContains(point.vector)
          }.map { p =>
            // Ordering the pair puts the copies from both partitions under one key: partition 3
            // seeing box 1 and partition 1 seeing box 3 both give key (1, 3).
            val rId = if (p._1 < outerPartitionId) (p._1, outerPartitionId) else (outerPartitionId, p._1)
            (rId, (outerPartitionId, point.clusterId, point.label, point.pointType, point.vector))
          }
      }
    }.cache()

    /*
     * 2. Generate adjacent cluster information of each partition
     */
    /*
     * TODO: how can we reduce the pairs?
     */
    val clusterLinks = mergeCandidates.filter(_._2._4 != PointType.Noise).groupByKey().map { case (_, iter) =>
      val points = iter.toSeq
      // Every ordered pair of copies from different local clusters is tested, so each link is
      // found in both directions; n candidates under one key cost n * n comparisons.
      val links = for {
        pointA <- points
        pointB <- points if (pointA._1 != pointB._1 || pointA._2 != pointB._2) &&
              ((pointA._4, pointB._4) match {
                // Two Border copies within epsilon make no link; noise is already filtered out, so
                // a link needs at least one Core copy.
                case (PointType.Border, PointType.Border) => false
                case (_, _) => true
              }) &&
              squaredDistance(asBreeze(pointA._5), asBreeze(pointB._5)) <= epsilon * epsilon
      } yield {
        (pointA._1, pointA._2, pointB._1, pointB._2)
      }
      // The set drops links found by several point pairs; each tuple is (partitionA, clusterA,
      // partitionB, clusterB).
      links.toSet.filter(l => l._1 != l._3 || l._2 != l._4)
    }.cache()

    val adjacentClusters = try {
      // Reduce actions throw on an empty RDD, so the count check returns an empty set when there
      // are no links; otherwise all per-key sets are unioned on the driver.
      if (clusterLinks.count() == 0) Set.empty[(Int, Int, Int, Int)] else clusterLinks.treeReduce(_ ++ _)
    } finally {
      clusterLinks.unpersist()
    }

    /*
     * 3. Make global clustering
     */
    /*
     * Compute global cluster id
     */
    val localClusterIds = clustered.filter(_._2.pointType != PointType.Noise).map(x => (x._1, x._2.clusterId)).distinct.collect()
    // Global ids come from connected components. The fold takes each distinct (partition, local
    // cluster) of non-noise points, skips it if already mapped, and otherwise gives the next id to
    // everything reachable through adjacentClusters. With links (0,1)-(1,0) and (1,0)-(2,3),
    // starting at (0,1) gives all three id 0. maxClusterId is the last id given, or -1 with no
    // clusters.
    val (maxClusterId, globalClusterIds) =
      localClusterIds.foldLeft((-1, Map.empty[(Int, Int), Int])) { case ((lastId, idMapping), (partitionId, clusterId)) =>

      idMapping.get((partitionId, clusterId)) match {
        case Some(_) => (lastId, idMapping)
        case None =>
          val newId = lastId + 1

          val queue = MutableQueue[(Int, Int)]()
          val visited = MutableSet[(Int, Int)]()
          val addedIdMap = MutableMap[(Int, Int), Int]()

          queue += ((partitionId, clusterId))

          while (!queue.isEmpty) {
            val (pId, cId) = queue.dequeue
            addedIdMap.update((pId, cId), newId)
            visited += ((pId, cId))

            // Links are undirected, so the current cluster may sit at either end of a tuple;
            // removing visited clusters makes the walk end.
            val linkedCluster = adjacentClusters.flatMap { case link =>
              link match {
                case (partitionA, clusterA, partitionB, clusterB) if (partitionA == pId && clusterA == cId) =>
                  Some((partitionB, clusterB))
                case (partitionA, clusterA, partitionB, clusterB) if (partitionB == pId && clusterB == cId) =>
                  Some((partitionA, clusterA))
                case _ => None
              }
            }.diff(visited)

            // Marking a cluster visited when it is queued stops two neighbours from queuing it
            // twice.
            for (link <- linkedCluster) {
              visited += link
              queue += link
            }
          }
          (newId, idMapping ++ addedIdMap)
      }
    }

    val broadcastedGlobalClusterIds = data.sparkContext.broadcast(globalClusterIds)

    /*
     * relabeling
     */
    val innerRelabeled = clustered.mapPartitions { iter =>
      val globalClusterIds = broadcastedGlobalClusterIds.value
      val partitions = broadcastedProfile.value

      // keep only the points lying inside the shrunken boundary of their own partition
      iter.filter { case (partitionId, point) =>
        // partitions is indexed by id, which holds because ids are array positions. A point on its
        // own core boundary counts as inner.
        partitions(partitionId)._3.contains(point.vector)
      }.map {
        case (partitionId, point) =>
          if (point.pointType == PointType.Noise) (-1, point.vector)
          else (globalClusterIds((partitionId, point.clusterId)), point.vector)
      }
    }.cache()

    // Margin copies are regrouped by point label, so all copies of one point are decided together.
    // The first non-noise copy gives the global id; the point becomes -1 only when every copy is
    // noise.
    val outerRelabeled = mergeCandidates.map { case (_, data) =>
      (data._3, (data._1, data._2, data._4, data._5))
    }.groupByKey().mapPartitions { iter =>
      val globalClusterIds = broadcastedGlobalClusterIds.value

      iter.map { case (_, points) =>
        val cachedPoints = points.toSeq
        cachedPoints.find(_._3 != PointType.Noise) match {
          case Some((partitionId, clusterId, _, vector)) =>
            (globalClusterIds((partitionId, clusterId)), vector)
          case None =>
            (-1, cachedPoints.head._4)
        }
      }
    }.cache()

    val fullRelabeled = innerRelabeled.union(outerRelabeled).cache()

    try {
      // totalClusters is maxClusterId + 1, which is 0 when nothing was clustered.
      DBSCANModel(maxClusterId + 1, fullRelabeled)
    } finally {
      clustered.unpersist()
      mergeCandidates.unpersist()
    }
  }

  /**
   * Returns at most one (column, cut value) per selected column. The cut is a histogram bin edge
   * near the column's median, with bins spanning the column's min to max.
   */
  private def calculateCutPointsForSelectedColumns(
      data: RDD[Vector],
      columns: Seq[Int],
      stats: MultivariateStatisticalSummary): Array[(Int, Double)] = {
    val minValues = stats.min
    val maxValues = stats.max

    val numBins = DefaultNumCDFBins

    // binSizes is indexed by position in columns, while minValues is indexed by column number;
    // histogram keys carry both as (dim, order).
    val binSizes = Array.tabulate(columns.length) { i => (maxValues(columns(i)) - minValues(columns(i))) / numBins }

    val broadcastedMinValues = data.sparkContext.broadcast(minValues)
    val broadcastedBinSizes = data.sparkContext.broadcast(binSizes)

    val histogram = data.flatMap { v =>
      columns.zipWithIndex.map { case (dim, order) => ((dim, order), v(dim)) }
    }.groupByKey.map { dim =>
      dim match {
        case (dim, values) =>
          val minValues = broadcastedMinValues.value
          val binSizes = broadcastedBinSizes.value

          // The extra slot takes the column's maximum, since (max - min) / binSize is about
          // numBins. A constant column has binSize 0; 0 / 0 is NaN, whose toInt is 0, so all its
          // values fall in slot 0.
          val count = Array.fill[Int](numBins + 1)(0)

          values.foreach { v =>
            if (((v - minValues(dim._1)) / binSizes(dim._2)).toInt > numBins + 1) {
              println(s"index: ${((v - minValues(dim._1)) / binSizes(dim._2)).toInt}, maxBin: ${numBins + 1}")
              println(s"v: $v, minValue: ${minValues(dim._1)}, ")
            }
            count(((v - minValues(dim._1)) / binSizes(dim._2)).toInt) += 1
          }
          (dim, count)
      }
    }.collect()

    histogram.map { dim =>
      dim match {
        case (dim, histValues) =>
          val criterion = histValues.sum / 2

          // Finds the first index whose earlier bins hold at least half the count, rounded down.
          // For counts starting 3, 1, 4 over a total of 10, the criterion is 5 and the prefix sums
          // are 0, 3, 4, 8, so i = 3 and the cut is min + 3 * binSize.
          val cutPoint = histValues.indices.view.find(i => histValues.take(i).sum >= criterion)

          cutPoint match {
            case Some(p) => (dim._1, minValues(dim._1) + p * binSizes(dim._2))
            // Double.MinValue marks a column without a cut and is filtered out below.
            case None => (dim._1, Double.MinValue)
          }
      }
    }.filter(_._2 != Double.MinValue)
  }

  /**
   * Each entry is (id, box, box shrunk by epsilon, box extended by epsilon).
   */
  private def buildPartitionProfile(data: RDD[Vector]): Array[(Int, PartitionBoundary, PartitionBoundary, PartitionBoundary)] = {
    val stats = Statistics.colStats(data)

    val variance = stats.variance.toArray

    // The number of columns to cut is the floor of log2 of the default parallelism. Parallelism 12
    // gives about 3.58, so 3 columns and up to 8 boxes; parallelism 1 gives 0 columns and one box.
    val desiredPartitions = ((math.log(data.sparkContext.defaultParallelism)) / math.log(2)).toInt

    val targetColumns = variance.indices.sortBy(variance(_))(Ordering.Double.reverse).take(desiredPartitions)

    val cutPoints = calculateCutPointsForSelectedColumns(data, targetColumns, stats)

    val partitionProfile = buildPartitionByCutPoints(cutPoints, stats)

    partitionProfile.map { case (id, partition) => (id, partition, partition.shrink(epsilon), partition.extend(epsilon)) }
  }

  private def buildPartitionByCutPoints(
    cutPoints: Array[(Int, Double)],
    stats: MultivariateStatisticalSummary): Array[(Int, PartitionBoundary)] = {
    // Boxes are read from the first queue and their halves written to the second, then the two
    // swap.
    var queues = (MutableQueue[PartitionBoundary](), MutableQueue[PartitionBoundary]())

    val minValues = stats.min
    val maxValues = stats.max

    // The outer box is padded by epsilon + 10 on every side, so the extreme points lie strictly
    // inside its epsilon-shrunk core whatever the scale of epsilon.
    queues._1 += PartitionBoundary(
      new DenseVector(Array.tabulate(minValues.size) { i => minValues(i) - (epsilon + 10) }),
      new DenseVector(Array.tabulate(maxValues.size) { i => maxValues(i) + (epsilon + 10) }))

    // Each cut splits every box in two along its column, so k cuts give 2^k boxes. The column's
    // outer bounds are reset to the padded global range, which incoming boxes already span because
    // the columns are distinct.
    cutPoints.foreach { cutPoint =>
      cutPoint match {
        case (column, point) =>
          if (point != Double.MinValue) {
            val (prevQueue, nextQueue) = queues

            prevQueue.foreach { boundary =>
              val lowerBoundaryMin = boundary.min.copy.toArray
              val lowerBoundaryMax = boundary.max.copy.toArray
              val upperBoundaryMin = boundary.min.copy.toArray
              val upperBoundaryMax = boundary.max.copy.toArray

              lowerBoundaryMin(column) = minValues(column) - (epsilon + 10)
              lowerBoundaryMax(column) = point

              upperBoundaryMin(column) = point
              upperBoundaryMax(column) = maxValues(column) + (epsilon + 10)

              nextQueue += PartitionBoundary(
                new DenseVector(lowerBoundaryMin),
                new DenseVector(lowerBoundaryMax))
              nextQueue += PartitionBoundary(
                new DenseVector(upperBoundaryMin),
                new DenseVector(upperBoundaryMax))
            }

            prevQueue.clear()
            queues = (nextQueue, prevQueue)
          }
      }
    }

    // Box ids are positions in the final queue.
    queues._1.zipWithIndex.map(_.swap).toArray
  }

}

object DBSCAN extends Serializable {

  /**
   * The box is axis-aligned; zip stops at the shortest of min, max and the vector, so extra
   * dimensions go unchecked.
   */
  case class PartitionBoundary(min: DenseVector, max: DenseVector) {

    /**
     * Open test: a value equal to a bound is outside.
     */
    def strictContains(v: Vector): Boolean = {
      val densed = v.toDense
      min.values.zip(max.values).zip(densed.values).forall { case ((lower, upper), value) =>
        lower < value && value < upper
      }
    }

    def contains(v: Vector): Boolean = {
      val densed = v.toDense
      min.values.zip(max.values).zip(densed.values).forall { case ((lower, upper), value) =>
        lower <= value && value <= upper
      }
    }

    /**
     * Moves every bound inwards by epsilon, or outwards when epsilon is negative, as in extend. If
     * epsilon exceeds half a side, min passes max and contains is false for every vector.
     */
    def shrink(epsilon: Double): PartitionBoundary = {
      val retMin = mapValues(min, _ + epsilon)
      val retMax = mapValues(max, _ - epsilon)

      new PartitionBoundary(retMin, retMax)
    }

    def extend(epsilon: Double) = shrink(-epsilon)

    /**
     * Returns the smallest box covering both, indexing other by this box's size.
     */
    def merge(other: PartitionBoundary): PartitionBoundary = {
      val size = min.size
      val retMin = new Array[Double](size)
      val retMax = new Array[Double](size)

      var i = 0
      while (i < size) {
        retMin(i) = math.min(min(i), other.min(i))
        retMax(i) = math.max(max(i), other.max(i))
        i += 1
      }

      PartitionBoundary(new DenseVector(retMin), new DenseVector(retMax))
    }

    private def mapValues(v: DenseVector, f: Double => Double): DenseVector = {
      val size = v.size
      var retArray = new Array[Double](size)

      var i = 0
      while (i < size) {
        retArray(i) = f(v.values(i))
        i += 1
      }

      new DenseVector(retArray)
    }
  }

  /**
   * Each point in clusteredPoints is paired with a global id from 0 to totalClusters - 1, or -1
   * for noise.
   */
  case class DBSCANModel(
    totalClusters: Int,
    clusteredPoints: RDD[(Int, Vector)]
    )

  object PointType extends Enumeration {
    type Type = Value
    val Core, Border, Noise = Value
  }

  /**
   * clusterId is local to the point's partition, and label is its index from train.
   */
  case class ClusteredVector(clusterId: Int, label: Long, pointType: PointType.Type, vector: Vector)

  /**
   * Histograms get one slot more than this, for the column maximum.
   */
  val DefaultNumCDFBins = 50
}
