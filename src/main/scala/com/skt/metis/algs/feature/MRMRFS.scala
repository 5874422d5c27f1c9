package com.skt.metis.algs.feature

import breeze.linalg.{DenseMatrix, DenseVector, Axis => BAxis, argmax, max, sum}
import breeze.numerics.log
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import com.skt.metis.algs.feature.model.FSModel
import com.skt.metis.algs.feature.utils.FSUtils

import scala.collection.mutable.ListBuffer
import scala.math.{log => scalaLog}

object MRMRFS {

  def fitModel(points: RDD[LabeledPoint], numSelections: Int, labelBin: Int, featBins: Int): FSModel = {

    val labelOnly = FSUtils.discretizeVector(FSUtils.normalizeToUnitT(
      FSUtils.rddTranspose(points.map( lp => Vectors.dense(lp.label, Array.empty[Double]:_*)))),
      labelBin)

    val featOnly = FSUtils.discretizeVector(FSUtils.normalizeToUnitT(
      FSUtils.rddTranspose(points.map( lp => lp.features))), featBins)

    val fs = computeMethod(labelOnly.first(), featOnly, numSelections, labelBin, featBins)

    new FSModel("Mutual Information (MRMR)", fs._1, fs._2)
  }

  /**
    * @brief mrmr feature selection
    * @param label : label vector info
    * @param in : feature matrix
    * @param number_of_features : num features to select
    * @return (selected feature indices in selection order, their scores)
    */
  private def computeMethod(label: Array[Int],
                    in: RDD[Array[Int]],
                    number_of_features : Int,
                    label_state: Int, feature_state: Int): (Array[Int],Array[Double]) =
  {
    // Persisted because every selection step scans it again.
    val a1 = in.zipWithIndex().persist()
    //a: array(array)
    //row: feature
    val a = a1.collect()
    val num_feat=a.length
    val mRMRSorting = DenseVector.zeros[Int](number_of_features)//contains the rank in which the variables have been selected
    val selected    = DenseVector.ones[Double](num_feat) //auxiliary array necessary in order to update which variables have not been selected yet
    val MIScore=DenseMatrix.zeros[Double](number_of_features, num_feat)
    val score = DenseVector.zeros[Double](number_of_features)//actual score of each step of forward search
    // The label carries a dummy index 0, and the returned index is ignored.
    val res = computeMIVector((label, 0L), a1, label_state, feature_state)
    val rel = DenseVector(res._2)//now the rel is an array with all the MI with the label
    mRMRSorting(0) = argmax(res._2)
    selected(mRMRSorting(0)) = 0//update the selected variables
    // rel=(2,1,1) gives prev=(0.25,0.125,0.125) and score(0)=0.25, which is 1/sum(rel).
    var prev = rel / (sum(rel) * max(rel))
    score(0) = prev(mRMRSorting(0))

    (1 until number_of_features).map{ indx =>
      val res1 = computeMIVector(a(mRMRSorting(indx-1)), a1, feature_state, feature_state)
      MIScore(indx-1,::) := DenseVector(res1._2).t
      // Mean redundancy against the indx features chosen so far.
      val redvector = sum(MIScore(0 until indx, ::), BAxis._0).t.map{ x =>
        x / indx
      }
      // Already-chosen features drop to about -Double.MaxValue, so argmax never picks one again.
      val relvector = ((rel - redvector) :* selected)  + Double.MaxValue * (selected - 1.0)//update relevance
      mRMRSorting(indx) = argmax(relvector)//set mRMR select
      selected(mRMRSorting(indx)) = 0
      score(indx) = prev(mRMRSorting(indx))
      val tmp = redvector :* selected
      prev = (tmp / max(tmp)) * score(indx) * score(indx) / score(indx-1)
    }

    // Natural log, so a score of 0.25 becomes -1/ln(0.25) ≈ 0.72.
    val score_out = DenseVector.fill(number_of_features){-1.0} :/ log(score)

    a1.unpersist()
    (mRMRSorting.toArray, score_out.toArray)
  }

  /**
    * @brief uitilites function that computes the mutual information between a matrix and a vector
    * @param b : input array
    * @param a1: input matrix
    * @param num_state1 : number of states
    * @return (index of the input array,
    *         computed mutual info between the array and the array of arrays)
    */
  private def computeMIVector(b: (Array[Int], Long),
                      a1: RDD[(Array[Int], Long)],
                      num_state1: Int,
                      num_state2: Int): (Long, Array[Double]) =
  {
    val sc = a1.context
    val onerow = sc.broadcast(b)

    try { (onerow.value._2, a1.flatMap{ input =>

      val buf = new ListBuffer[(Long, Double)]()
      val col = input._2
      //build contingency table
      val output = DenseMatrix.zeros[Int](num_state1,num_state2)
      val rsum = DenseVector.zeros[Int](num_state1)
      val csum = DenseVector.zeros[Int](num_state2)
      val msum = onerow.value._1.length
      (onerow.value._1 zip input._1).map{ x=>
        // Bins must lie in 1..num_state, since each value is shifted down by one to index the
        // table; anything else falls outside it.
        output(x._1 - 1, x._2 - 1) += 1//initial index is 0
        rsum(x._1 - 1) += 1
        csum(x._2 - 1) += 1
      }
      buf += ((col, output.mapPairs{(coo, x)=>
        if(x > 0) {//0*log(0) = 0 but this leads to NaN in the log computation
        // Each cell adds x·log2(x·n/(r·c)), summed and divided by n. For n=4, x=2, r=c=2 that is
        // 2·log2(2)/4 = 0.5 bits.
        val tmp = msum.toDouble / (rsum(coo._1) * csum(coo._2))
          x * scalaLog(x * tmp) / scalaLog(2)
        }
        else 0.0
      }.toArray.sum / msum))
      // collect keeps RDD order, so array position equals the zipWithIndex feature index used by
      // argmax, a and selected.
      buf.sorted.map(_._2)
    }.collect())
    } finally onerow.destroy()
  }

}
