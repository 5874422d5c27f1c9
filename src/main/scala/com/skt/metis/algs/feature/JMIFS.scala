/*
 * Ranks features by joint mutual information with a discretised label and wraps the chosen indices
 * and their scores in an FSModel. fitModel transposes and discretises the label and the features,
 * so each RDD row holds one variable's bin values. computeMethod then runs a greedy search on the
 * driver. The first pick has the highest mutual information with the label; each later pick
 * maximises the mean, over earlier picks, of computeJMIVector's score plus that pick's relevance.
 */
package com.skt.metis.algs.feature

import com.skt.metis.algs.feature.model.FSModel
import com.skt.metis.algs.feature.utils.FSUtils
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD

import scala.collection.mutable.ListBuffer
import breeze.linalg._
import breeze.numerics.log

object JMIFS  {

  /**
   * The scoring helpers index their count tables by value minus one, so every discretised value
   * must lie in 1..labelBin or 1..featBins.
   */
  def fitModel(points: RDD[LabeledPoint] ,
               numSelections: Int,
               labelBin: Int,
               featBins: Int) = {

    // Prepare label
    val labelOnly = FSUtils.discretizeVector(
      FSUtils.normalizeToUnitT(FSUtils.rddTranspose(points.map(lp => Vectors.dense(lp.label)))), labelBin)

    // Prepare features
    val featOnly = FSUtils.discretizeVector(
      FSUtils.normalizeToUnitT(FSUtils.rddTranspose(points.map(lp => lp.features))), featBins)

    // Compute a information gain
    val fs = computeMethod(labelOnly.first(), featOnly, numSelections, labelBin, featBins);

    new FSModel("Mutual Information (JMI)", fs._1, fs._2)
  }

  private def computeMethod(label: Array[Int],
                            in: RDD[Array[Int]],
                            number_of_features: Int,
                            label_state: Int,
                            feature_state: Int):
  (Array[Int], Array[Double]) = {
    // Indexing the matrix
    val a1 = in.zipWithIndex().persist()
    // Rows are collected so a picked index from mRMRSorting can be looked up by position, which
    // matches the zipWithIndex order.
    val a = a1.collect()
    val num_feat=a.length
    // Index the features to be selected
    val mRMRSorting = DenseVector.zeros[Int](number_of_features)
    // Mask of the features not selected yet
    val selected = DenseVector.ones[Double](num_feat)
    // Redundancy score of features
    val MIScore = DenseMatrix.zeros[Double](number_of_features, num_feat)
    // Save all MI values for iteration i
    val mrMRMatrix = DenseMatrix.zeros[Double](number_of_features, num_feat)
    // Relevance of each feature to the label
    val res = computeMIVector((label, 1L), a1, label_state, feature_state) //relevence
    val rel = DenseVector(res._2)
    val score = DenseVector.zeros[Double](number_of_features)
    // Example: rel = [2,1,1] gives prev = [0.25,0.125,0.125], so feature 0 is picked with score
    // 0.25, which is 1/sum(rel).
    mRMRSorting(0) = argmax(rel)
    selected(mRMRSorting(0)) = 0
    var prev = rel/(sum(rel)*max(rel))
    score(0) = prev(mRMRSorting(0))
    (1 until number_of_features).map(indx => {
      val res1 = computeJMIVector(a(mRMRSorting(indx - 1)), a1, label, feature_state,
        label_state)
      // Row indx-1 holds, for each candidate, its score against the feature just picked, plus that
      // feature's own relevance.
      MIScore(indx - 1, ::) := (DenseVector(res1._2) :+ rel(mRMRSorting(indx - 1))).t
      val redvector = sum(MIScore(0 until indx, ::), Axis._0).t.map(_ / indx)
      mrMRMatrix(indx - 1, ::) := (redvector :* selected).t
      // The mask zeroes features already picked, so argmax skips them while some unpicked score is
      // positive.
      mRMRSorting(indx) = argmax(redvector :* selected)
      selected(mRMRSorting(indx)) = 0
      score(indx) = prev(mRMRSorting(indx))
      val tmp = redvector :* selected
      // Rescales so the best remaining candidate gets score(indx)^2/score(indx-1); for example,
      // scores 0.25 then 0.125 give it 0.0625.
      prev = tmp / max(tmp)*score(indx)*score(indx)/score(indx-1)
    })
    // ranking the result
    val score_out = DenseVector.fill(number_of_features){-1.0}:/log(score)
    a1.unpersist()
    (mRMRSorting.toArray, score_out.toArray)
  }

  /**
   * Gives mutual information in bits between the broadcast row and each feature row. Example:
   * label [1,1,2,2] and feature [1,1,2,2] give two cells of 2 with sums 2 and n = 4. Each cell
   * adds 2·log2(2·4/4) = 2, for a result of 4/4 = 1 bit.
   */
  private def computeMIVector(b: (Array[Int], Long),
                      a1: RDD[(Array[Int], Long)],
                      num_state1: Int,
                      num_state2: Int): (Long, Array[Double]) = {
    val sc = a1.context
    // The broadcast is destroyed in finally, after collect has finished using it.
    val onerow = sc.broadcast(b)
    try { (onerow.value._2, a1.flatMap(input => {
      val buf = ListBuffer.empty[(Long, Double)]
      val col = input._2
      val output = DenseMatrix.zeros[Int](num_state1, num_state2)
      val rsum = DenseVector.zeros[Int](num_state1)
      val csum = DenseVector.zeros[Int](num_state2)
      val msum = onerow.value._1.length
      (onerow.value._1 zip input._1).map(x => {
        output(x._1-1, x._2-1) += 1; rsum(x._1-1) += 1; csum(x._2-1) += 1;
      })
      val sumValue = output.mapPairs((coo, x) =>
        if (x > 0) {
          val tmp = msum.toDouble / (rsum(coo._1) * csum(coo._2))
          x * scala.math.log(x * tmp) / scala.math.log(2.0)
        }
        else
          0.0
      ).toArray.sum/msum
      // Each row yields one pair, so the collected array follows the RDD row order.
      buf += Tuple2(col, sumValue)
      buf.sorted.map(x => x._2)
    }).collect())
    } finally onerow.destroy()

  }

  /**
   * Splits the samples by the bin of broadcast feature b, then builds a table of Pa against the
   * candidate for each bin. Each table's mutual information is scaled by countvalue/msum, and the
   * results are summed.
   */
  private def  computeJMIVector(b: (Array[Int], Long),
                        a1: RDD[(Array[Int], Long)],
                        Pa: Array[Int],
                        num_state1: Int,
                        num_state2:Int): (Long, Array[Double]) = {
    val sc = a1.context
    val onerow = sc.broadcast(b)
    val pa = sc.broadcast(Pa)
    try { (onerow.value._2,a1.flatMap(input => {
      val buf = ListBuffer.empty[(Long, Double)]
      val col = input._2
      val output = Array.fill(num_state1)(DenseMatrix.zeros[Int](num_state2,num_state1))
      val count = DenseVector.zeros[Int](num_state1)
      ((pa.value zip input._1) zip (onerow.value._1)).map(x=>{output(x._2-1)(x._1._1-1, x._1._2-1) += 1; count(x._2-1) +=1})
      val res1 = (output zip count.toArray).map({ case (bdm, countvalue) =>
        val rsum = sum(bdm, Axis._1)
        val csum = sum(bdm, Axis._0).t
        val msum = sum(rsum)
        bdm.mapPairs({ case ((i, j), x) =>
          if (x > 0) {
            val tmp = msum.toDouble / (rsum(i) *csum(j))
            x * scala.math.log(x * tmp) / scala.math.log(2.0)
          }
          else
            0.0
        }).toArray.sum / msum * countvalue/msum }
      ).reduce( _ + _)
      buf += Tuple2(col, res1)
      buf.sorted.map(x => x._2)
    }).collect())
    } finally { onerow.destroy(); pa.destroy() }
  }
}
