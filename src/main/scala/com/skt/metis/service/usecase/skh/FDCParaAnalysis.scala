package com.skt.metis.service.usecase.skh

import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD

import com.skt.metis.algs.feature.{JMIFS, MIQFS, MRMRFS}
import com.skt.metis.algs.feature.model.FSModel

/**
  * Parameter analysis: feature selection by mutual information
  */
object FDCParaAnalysis {

  /**
    * Selects features by mutual information and evaluates a random forest on the selected ones.
    *
    * @param rows          labeled rows
    * @param numRows       number of instances (sizes the forest's minimum node)
    * @param numSelection  number of features to be selected
    * @param mode          "MIQ", "MRMR" or "JMI"
    * @param labelBin      number of label bins
    * @param featBin       number of feature bins
    * @param labelGroupBin ascending label group edges; when given, labels are grouped by them
    * @return model with the selected features and the forest's evaluation
    */
  def buildMIFSModel(rows: RDD[LabeledPoint],
                     numRows: Int,
                     numSelection: Int,
                     mode: String,
                     labelBin: String,
                     featBin: String,
                     labelGroupBin: Array[String]): FSModel = {
    // A label's group is the number of edges strictly below it, so n edges make n + 1 groups.
    val (points, numLabelBins) = if (labelGroupBin.nonEmpty) {
      val edges = labelGroupBin.map(_.toDouble)
      (rows.map(lp => LabeledPoint(edges.count(_ < lp.label).toDouble, lp.features)), edges.length + 1)
    } else {
      (rows, labelBin.toInt)
    }

    val model = mode match {
      case "MIQ" => MIQFS.fitModel(points, numSelection, numLabelBins, featBin.toInt)
      case "MRMR" => MRMRFS.fitModel(points, numSelection, numLabelBins, featBin.toInt)
      case "JMI" => JMIFS.fitModel(points, numSelection, numLabelBins, featBin.toInt)
      case _ => throw new IllegalArgumentException(s"Unknown mutual information mode: $mode")
    }

    // The forest of DecisionTreeAnalysis.trainRFSelector, on the selected features
    val data = model.getFeatureDataset(rows)
    val (trees, algoType) = DecisionTreeAnalysis.trainRandomForest(data, numRows)
    model.predictRF(trees, data, algoType)

    model
  }
}
