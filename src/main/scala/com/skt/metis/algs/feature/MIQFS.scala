package com.skt.metis.algs.feature

import collection.mutable.ListBuffer
import breeze.linalg.{max, sum, DenseMatrix, DenseVector, argmax, Axis}
import breeze.numerics.log

import org.apache.spark.rdd.RDD
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint

import com.skt.metis.algs.feature.model.FSModel
import com.skt.metis.algs.feature.utils.FSUtils._

/**
  * MIQFS (Mutual Information with Quotient Scheme) selects features using a
  * simple greedy technique which employs pairwise mutual informations between
  * features and labels and among features.
  */
object MIQFS {
  /**
    * Train MIQFS model
    *
    * @param points data points represented by RDD of LabeledPoint
    * @param numSelections number of features to be selected
    * @param labelBin number of bins to be used during label discretization
    * @param featBins number of bins to be used during feature discretization
    * @return model, which contains selected features
    */
  def fitModel(points: RDD[LabeledPoint], numSelections: Int, labelBin: Int, featBins: Int): FSModel = {
    // The label is wrapped as a one-element vector so the transpose yields a single row holding
    // every label, which first() takes.
    val labelOnly: RDD[Array[Int]] = discretizeVector(normalizeToUnitT(rddTranspose(points.map(x => Vectors.dense(x.label, Array[Double]():_*)))), labelBin)
    // RDD of features
    val featOnly: RDD[Array[Int]] = discretizeVector(normalizeToUnitT(rddTranspose(points.map(_.features))), featBins)
    // compute MIQFS
    val fs: (Array[Int], Array[Double]) = computeMethod(labelOnly.first(), featOnly, numSelections, labelBin, featBins)
    new FSModel("Mutual Information (MIQ)", fs._1, fs._2)
  }

  private def computeMethod(label: Array[Int], in: RDD[Array[Int]],
                            number_of_features: Int, label_state: Int, feature_state: Int) : (Array[Int], Array[Double]) = {
    // After the transpose each row is one feature across all points, so the zip index is the
    // feature index; it is persisted because every selection step rescans it.
    val a1: RDD[(Array[Int], Long)] = in.zipWithIndex.persist()
    val a: Array[(Array[Int], Long)] = a1.collect()

    val num_feat = a.length

    val mRMRSorting = DenseVector.zeros[Int](number_of_features)
    val selected = DenseVector.ones[Double](num_feat)
    val MIScore = DenseMatrix.zeros[Double](number_of_features, num_feat)
    val score = DenseVector.zeros[Double](number_of_features)

    // Initialize
    val res: (Long, Array[Double]) = computeMIVector((label, 0L), a1, label_state, feature_state)
    val rel = DenseVector(res._2)
    mRMRSorting(0) = argmax(res._2)
    selected(mRMRSorting(0)) = 0

    // For rel = (2, 1, 1): sum 4, max 2, prev = (0.25, 0.125, 0.125).
    var prev = rel/(sum(rel) * max(rel))
    score(0) = prev(mRMRSorting(0))

    // Incrementally select features and bookkeeping
    for(indx <- 1 until number_of_features) yield
    {
      val res1 = computeMIVector(a(mRMRSorting(indx-1)), a1, feature_state, feature_state)
      MIScore(indx - 1, ::) := DenseVector(res1._2).t

      // Mean mutual information of each feature with the features picked so far.
      val redvector: DenseVector[Double] = sum(MIScore(0 until indx, ::), Axis._0)
        .t.map(_/indx)

      //!!!!recheck the divide by zero case
      val relvector: DenseVector[Double] = (rel :/ redvector):*selected
      // Picked features are masked to 0, so argmax returns a feature not yet picked.
      mRMRSorting(indx) = argmax(relvector)
      selected(mRMRSorting(indx)) = 0
      score(indx) = prev(mRMRSorting(indx))
      val tmp: DenseVector[Double] = redvector :* selected
      prev = (tmp / max(tmp)) * score(indx) * score(indx) / score(indx - 1)
    }
    // Natural log; a score of 0.25 gives -1/ln 0.25 ≈ 0.72.
    val score_out: DenseVector[Double] = DenseVector.fill(number_of_features){-1.0} :/ log(score)
    a1.unpersist()
    (mRMRSorting.toArray, score_out.toArray)
  }

  private def computeMIVector(b: (Array[Int], Long), a1: RDD[(Array[Int], Long)],
                              num_state1: Int, num_state2: Int): (Long, Array[Double]) = {
    val sc = a1.context
    val onerow = sc.broadcast(b)
    try { (onerow.value._2, a1.flatMap{ input => {
      val buf = ListBuffer.empty[(Long, Double)]
      val col: Long = input._2
      val output: DenseMatrix[Int] = DenseMatrix.zeros(num_state1, num_state2)
      val rsum: DenseVector[Int] = DenseVector.zeros(num_state1)
      val csum: DenseVector[Int] = DenseVector.zeros(num_state2)
      val msum = onerow.value._1.length
      onerow.value._1.zip(input._1).map( x => {
        // Bin values are 1-based, so each must lie in 1 to num_state; a value outside that range
        // throws.
        output(x._1 - 1, x._2 - 1) += 1
        rsum(x._1 - 1) += 1
        csum(x._2 - 1) += 1
      })
      (buf += (( col,
        output.mapPairs{ case(coo, x) =>
          if(x > 0) {
            val tmp = msum.toDouble/(rsum(coo._1) * csum(coo._2))
            // Adds n·log2(n·N/(row·col)) for one cell; empty cells add 0, and dividing the total
            // by N gives mutual information in bits.
            x * math.log(x * tmp)/math.log(2)
          }
          else 0
        }.toArray.sum/msum))).sorted.map(_._2)
    } }.collect())
    } finally onerow.destroy()
  }
}
