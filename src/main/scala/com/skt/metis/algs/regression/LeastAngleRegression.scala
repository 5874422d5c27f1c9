//scalastyle:off
package com.skt.metis.algs.regression

import scala.collection.mutable.{ArrayBuffer, HashMap}
import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV,sum => Bsum}
import breeze.linalg.{InjectNumericOps, MatrixSingularException, norm => Bnorm}
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.linalg.distributed.{IndexedRow, IndexedRowMatrix}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.rdd.RDD
import com.skt.metis.util.BreezeUtils.{fromBreeze, asBreeze}

/**
 * Fits a Least Angle Regression path, or its lasso variant, to an RDD of labelled points and
 * records every step in a LARSModel. The features are transposed so that each IndexedRow holds one
 * feature across all instances, and the labels are centred. Each loop pass computes every
 * feature's correlation with the residual through dot, then adds or removes one variable in the
 * active set. It keeps the Cholesky factor of the signed active Gram matrix in step with the rows
 * of matXAT through cholInsert and cholDelete, solves for the equiangular direction and takes a
 * step whose size comes from chooseGamma.
 */
object LeastAngleRegression {

  /**
   * Train a regression model with Least Angle Regression (LARS) or its LASSO variant.
   *
   * @param data Input data in the form of RDD[LabeledPoint].
   * @param maxIters The maximum number of iterations. (default: 100)
   * @param alg Either of "lars" or "lasso".
   * @param print Whether to print progress and timing information.
   *
   * @return Trained model
   */
  def train(
             data : RDD[LabeledPoint],
             maxIters : Int = 100,
             alg : String = "lars",
             print : Boolean = false): LARSModel = {

    // The cap keeps the active set no larger than nInstances - 1 or nFeatures, and no larger than
    // maxIters when that is positive; for example 50 instances, 200 features and maxIters 100 give
    // min(100, min(49, 200)) = 49.
    val nInstances = data.count().toInt
    val nFeatures = data.first().features.size
    val maxFeatures =
      if ( maxIters > 0 ) Math.min(maxIters, Math.min(nInstances - 1, nFeatures))
      else Math.min(nInstances - 1, nFeatures)


    // Each row of the result is one feature's values over every instance, with columns in the
    // order that collect returns the instances.
    val features = transposeLocal(data.map(_.features.toArray), nFeatures, nInstances)
    // Labels are ordered by their zipWithIndex position, so label k lines up with column k of the
    // transposed features.
    val labels =  Vectors.dense(data
      .zipWithIndex()
      .map { case (point, idx) => idx -> point.label}
      .collect()
      .sortBy(_._1)
      .map(_._2))
    data.unpersist()

    if (print) {
      println(s"Type: ${alg}")
      println(s"Number of instances: ${nInstances}")
      println(s"Number of features: ${nFeatures}")
      println(s"Number of target features: ${maxFeatures}")
      println(s"Number of maximum iterations: ${maxFeatures}")
    }

    require(nInstances > 0 && nFeatures > 0, "The input matrix should not be empty.")
    require(labels.size == nInstances, "The number of labels should be same with " +
      "the number of rows in the features.")
    require(alg == "lasso" || alg == "lars", "Parameter alg should be \"lars\" or \"lasso\"")

    // Features are used as they are: zero averages and unit deviations
    val (matXT, xAvgs, xStds) = (features, BDV.zeros[Double](nFeatures), BDV.ones[Double](nFeatures))
    // y is the centred label vector; yAvg is kept because it becomes the intercept of the zero
    // model.
    val (y, yAvg) = normalizeVector(labels)

    // The count forces the cached feature rows to be computed once, so the dot passes in every
    // step reuse them.
    matXT.rows.cache()
    matXT.rows.count()

    // Row k holds the signed k-th active column; rows past actSet.size stay zero, so products with
    // a zero-padded w ignore them.
    val matXAT = BDM.zeros[Double](maxFeatures, nInstances)
    // Null means no variable is active yet, which cholInsert treats as an empty factor.
    var matL : BDM[Double] = null

    val actSet = new ArrayBuffer[Int]()
    val inactSet = ArrayBuffer.range(0, nFeatures)
    val signs = new HashMap[Int, Int]()

    var jhat = -1
    var maxC = -1.0
    var mu = BDV.zeros[Double](nInstances)
    var beta = BDV.zeros[Double](nFeatures)
    val listVars = ArrayBuffer[Int]()
    // Every history except listVars starts with the zero model, so after n completed steps those
    // lists hold n + 1 entries and listVars holds n.
    val listError = ArrayBuffer[Double](Bnorm(y - mu))
    val listSums = ArrayBuffer[Double](0)
    val listBeta = ArrayBuffer[BDV[Double]](beta)
    val listIntercept = ArrayBuffer[Double](yAvg)
    val listCorrs = ArrayBuffer[BDV[Double]](BDV.zeros[Double](nFeatures))

    var iterationTime = System.currentTimeMillis().toDouble / 1000.0
    var operationTime = System.currentTimeMillis().toDouble / 1000.0

    var step = 0
    var isException = false

    // The first test also lets the loop continue at full size when jhat names an active variable,
    // because that pass removes it.
    while (((actSet.size < maxFeatures) || (actSet.contains(jhat))) && step < maxIters && !isException)
    {
      // ================================
      // Find maximum correlation
      // ================================
      val corr = dot(matXT, y - mu)

      if(print) operationTime = printTime("- To compute the correlation", operationTime)

      // 1. Find a predictor most correlated with the response variables
      if (step == 0) {
        // Only the first pass searches for the largest absolute correlation; on a tie the reduce
        // keeps the later index. Later passes take jhat from the step-size choice.
        val maxPair = (0 until nFeatures).map { i =>
          (i, Math.abs(corr(i)))
        }.reduce { (a, b) => if (a._2 > b._2) a else b }

        jhat = maxPair._1
        maxC = maxPair._2
      }

      // ================================
      // Update (x_(A[size]), x_(jhat))
      // ================================
      val actSize = actSet.size
      var posOfJ = 0
      var insert = true

      // An active jhat can only come from a lasso zero crossing, so that variable leaves the set
      // and its factor column is deleted.
      if (actSet.contains(jhat)) {
        posOfJ = actSet.indexOf(jhat)
        signs.drop(jhat)
        actSet -= jhat
        inactSet += jhat
        insert = false
        listVars += -(jhat + 1) // negative one-based index marks a removed variable
      }
      else {
        // A correlation of exactly zero is given the sign -1.
        signs.put(jhat, if(corr(jhat) > 0) 1 else -1)
        actSet += jhat
        inactSet -= jhat
        listVars += (jhat + 1)  // one-based index of the added variable
      }

      if (insert) {
        // The feature is found by its row index, which must match exactly one row.
        val vec = matXT.rows.filter(_.index == jhat).collect()(0).vector
        val xs = (asBreeze(vec) * signs(jhat).toDouble).toDenseVector
        // cholInsert reads only the first actSize rows of matXAT, which hold the active columns
        // present before this insertion.
        matL = cholInsert(matL, xs, matXAT)
        matXAT(actSize, ::) := xs.t
      } else {
        matL = cholDelete(matL, posOfJ)
        // Rows below the removed one shift up by one, so the row order of matXAT stays the same as
        // the order of actSet and of matL.
        matXAT(posOfJ until actSize - 1, ::) := matXAT(posOfJ + 1 until actSize, ::)
        matXAT(actSize - 1, ::) := 0.0
      }

      if(print) operationTime = printTime("- To Update XA and L", operationTime)

      // ================================
      // Compute the equiangular direction
      // ================================
      val GA1 = try {
        // The two solves give G^-1 * 1, with G = L * L^T, the Gram matrix of the signed active
        // columns.
        matL.t\(matL\BDV.ones[Double](actSet.size))
      } catch {
        // The variable change is dropped from listVars and the loop stops, although actSet keeps
        // the change.
        case e: MatrixSingularException => {
          isException = true
          listVars.remove(listVars.size - 1)
          BDV.ones[Double](actSet.size)
        }
      }

      // Since w = AA * G^-1 * 1, X_A^T * u = G * w = AA * 1, so every signed active column has
      // inner product AA with u. For example, a single column with squared norm 4 gives GA1 =
      // 0.25, AA = 0.5, w = 0.125 and X^T u = 0.5.
      val AA = Math.sqrt(Bsum(GA1))

      if (!isException) {
        val w = BDV.zeros[Double](maxFeatures)
        // Only the first actSet.size slots are filled, in the same order as the rows of matXAT.
        w(actSet.indices) := AA * GA1
        val u = matXAT.t * w

        if(print) operationTime = printTime("- To compute w and u", operationTime)

        // ================================
        // Set step size
        // ================================

        // Compute gamma
        var gammaLars = (-1, maxC / (if (AA != 0) AA else 1e-100))
        val a = dot(matXT, u) // one element per feature
        inactSet.foreach { j =>
          // v1 is the step at which feature j's correlation reaches the shrinking active level; v2
          // is the same for the opposite sign.
          val v1 = (maxC - corr(j)) / (if (AA - a(j) != 0) AA - a(j) else 1e-100)
          val v2 = (maxC + corr(j)) / (if (AA + a(j) != 0) AA + a(j) else 1e-100)

          gammaLars = chooseGamma(gammaLars, (j, v1))
          gammaLars = chooseGamma(gammaLars, (j, v2))
        }

        if(print) operationTime = printTime("- To update the gamma", operationTime)

        // Compute a modified step for the Lasso
        var gammaLasso = (-1, -1E100)
        if (alg == "lasso") {
          // d(j) is how fast coefficient j changes per unit of gamma; it is zero for inactive
          // features.
          val d = (0 until nFeatures).map {
            case j if actSet.contains(j) => signs(j) * w(actSet.indexOf(j))
            case _ => 0.0
          }

          val b = beta :* xStds

          // -b(i)/d(i) is the step at which active coefficient i would cross zero; only positive
          // crossings are candidates.
          actSet.map { i => i -> -b(i) / d(i) }
            .filter { t => isPositive(t._2) }
            .foreach { g => gammaLasso = chooseGamma(gammaLasso, g) }
        }

        // Choose minimum of the last gammas
        val gammaResult = chooseGamma(gammaLars, gammaLasso)
        // When a lasso crossing is the smallest step, jhat becomes an active index, so the next
        // pass removes it.
        val gamma = gammaResult._2

        jhat = gammaResult._1
        // All active correlations fall together by gamma * AA because X_A^T u is AA in every slot.
        maxC = maxC - gamma * AA
        mu = mu + gamma * u

        // Each active coefficient moves by gamma * w * sign, divided by a feature deviation that
        // is 1 here.
        val b = beta + BDV.range(0, nFeatures)
          .map {
            case i if actSet.contains(i) => gamma * w(actSet.indexOf(i)) * signs(i) / xStds(i)
            case _ => 0.0
          }

        // mu and maxC have already moved, but the step is not recorded: the last listVars entry is
        // removed and the loop ends.
        if (Bnorm(b).isNaN) {
          println("[WARN] norm(b) is NaN. Step has stopped.")
          isException = true
          listVars.remove(listVars.size - 1)
        }
        else {
          beta = b
          listError += Bnorm(y - mu)
          listSums += Bsum(b.map { x => math.abs(x) })
          listBeta += b
          listCorrs += corr
          // The intercept is yAvg minus the coefficient-weighted feature averages; with zero
          // averages it equals yAvg.
          listIntercept += yAvg - Bsum(BDV.range(0, nFeatures).map { i => b(i) * xAvgs(i) })

          step += 1

          if(print) {
            val t = System.currentTimeMillis().toDouble / 1000.0
            println(s"Step ${step} has been finished (|A| = ${actSet.size}, |b| = ${Bnorm(b)}, ${t - iterationTime}s).")
            println()

            iterationTime = t
          }
        }
      }
    }

    // ================================
    // Return Model
    // ================================
    val resVars = listVars.toArray
    // Each history becomes a plain array, and each vector history becomes an array of arrays, one
    // per recorded step.
    val resErrors = listError.toArray
    val resSums = listSums.toArray
    val resBeta = listBeta.map { vec => vec.toArray }.toArray
    val resIntercept = listIntercept.toArray
    val resCorrs = listCorrs.map { vec => vec.toArray }.toArray

    new LARSModel(resVars, resErrors, resSums, resBeta, resIntercept, resCorrs)
  }

  /**
   * Prints the time elapsed since the given mark and returns the current time, which becomes the
   * caller's next mark.
   */
  private def printTime(message: String, time: Double): Double = {
    val t = System.currentTimeMillis().toDouble / 1000.0
    println(s"${message} (${t - time}s).")
    t
  }

  /**
   * Keeps the smallest positive step. A candidate replaces a non-positive current value when it is
   * larger, or a positive one when it is smaller and positive. For example (-1, -1e100) then (3,
   * 0.5) gives (3, 0.5), and (5, 0.2) next gives (5, 0.2).
   */
  private def chooseGamma(gamma1: (Int, Double), gamma2: (Int, Double)): (Int, Double) = {
    val v1 = gamma1._2
    val v2 = gamma2._2

    if (isNegative(v1) && v2 > v1)
      gamma2
    else if (isPositive(v1) && isPositive(v2) && v2 < v1)
      gamma2
    else
      gamma1
  }

  /**
   * Update Cholesky factorization of X_A^T x_A
   *
   * @param matL the Cholesky factorization of X_A^T x_A
   * @param newX new TRANSPOSED column of A of the data added to the active set (without padding zeros)
   * @param matXAT transposed X_A (many zero padding for empty element)
   * @return new matrix L
   */
  private def cholInsert(
                          matL : BDM[Double],
                          newX : BDV[Double],
                          matXAT : BDM[Double]): BDM[Double] = {

    // The new factor row is [Lk, Lkk] with L * Lk = X_A^T x and Lkk = sqrt(x·x - Lk·Lk). For
    // example [[2]] with x·x = 9 and a cross term of 2 gives Lk = 1 and Lkk = sqrt(8).
    val diagK = newX.t * newX
    if (matL == null) new BDM(1, 1, Array(Math.sqrt(diagK)))
    else {
      val nRows = matL.rows

      val colK = (matXAT * newX).apply(0 until matL.rows)

      val Lk = matL \ colK
      // If diagK - Lk·Lk is negative, which happens when x is linearly dependent on the active
      // columns up to rounding, Lkk is NaN.
      val Lkk = Math.sqrt(diagK - (Lk.t * Lk))

      BDM.vertcat(
        BDM.horzcat(matL, new BDM(nRows, 1, Array.fill[Double](nRows)(0))),
        new BDM(1, nRows + 1, Lk.toArray ++ Array(Lkk)))
    }
  }

  /**
   * Update Cholesky factorization after removing a column
   *
   * @param L the Cholesky factorization of X_A^T x_A
   * @param col position of the removed column
   * @return new matrix L
   */
  private def cholDelete(L : BDM[Double],
                         col : Int): BDM[Double] = {
    // Mutates L in place. For each row i after col, a Givens rotation on columns i-1 and i moves
    // that row's weight into column i-1. This keeps L * L^T unchanged and leaves the last column
    // zero.
    val nRows = L.rows
    var i = col + 1

    while (i < nRows) {
      // The rotation is applied to rows i and below only; the rows above already hold zeros in
      // both columns.
      val G = planerot(L(i, i - 1 to i).t)
      var j = i
      while (j < nRows) {
        val y = G * L(j, (i - 1) to i).t
        L(j, i - 1) = y(0)
        L(j, i) = y(1)
        j += 1
      }
      i += 1
    }

    // Dropping row col and the zeroed last column leaves a lower-triangular factor of the Gram
    // matrix without that variable.
    BDM.vertcat(
      L(0 until col, 0 until nRows - 1),
      L(col + 1 until nRows, 0 until nRows - 1))
  }

  // Givens rotation that zeroes the second element of x
  private def planerot(x : BDV[Double]): BDM[Double] = {
    // For x = (3, 4), r = 5 and the matrix [[0.6, 0.8], [-0.8, 0.6]] maps x to (5, 0).
    val x1 = x(0)
    val x2 = x(1)

    if (x2 == 0)
      BDM.eye[Double](2)
    else {
      val r = Math.sqrt(x1 * x1 + x2 * x2)
      new BDM(2, 2, Array(x1, -x2, x2, x1)) / r
    }
  }

  /**
   * Standardises each row to mean 0 and population deviation sqrt(|v|²/n - avg²); for example (1,
   * 3) gives avg 2 and std 1, and becomes (-1, 1).
   */
  private def normalizeRows(
                             rowMatrix: IndexedRowMatrix)
  : (IndexedRowMatrix, BDV[Double], BDV[Double]) = {

    val rdd = rowMatrix.rows.map { row =>
      val idx = row.index
      val bv = asBreeze(row.vector).toDenseVector
      val size = bv.size
      val avg = Bsum(bv) / size
      val std = Math.sqrt(Math.pow(Bnorm(bv), 2.0) / size - Math.pow(avg, 2.0))
      (new IndexedRow(idx, fromBreeze((bv - avg) / std)), (idx, avg), (idx, std))
    }

    val mat = new IndexedRowMatrix(rdd.map(_._1))
    val avgs = new BDV[Double](rdd.map(_._2).collect.sortBy(_._1).map(_._2))
    val stds = new BDV[Double](rdd.map(_._3).collect.sortBy(_._1).map(_._2))

    (mat, avgs, stds)
  }

  /**
   * Centres the vector on its mean, so (1, 2, 6) becomes (-2, -1, 3) with mean 3.
   */
  private def normalizeVector(
                               vector: Vector)
  : (BDV[Double], Double) = {

    val l = asBreeze(vector)
    val a = Bsum(l) / l.size
    ((l - a).toDenseVector, a)
  }

  /**
   * Values at or below 1e-10, including zero, do not count as positive.
   */
  private def isPositive(value : Double): Boolean = value > 1e-10

  /**
   * Any value below 1e-10 counts, so zero and tiny positive values are treated as negative by
   * chooseGamma.
   */
  private def isNegative(value : Double): Boolean = value < 1e-10

  /**
   * Each element is keyed by its column index, grouped and sorted, so output row c holds column c
   * with values placed by their original row index.
   */
  private def transposeDist(mat : RDD[Array[Double]]) : IndexedRowMatrix = {

    val rdd =
      mat
        .zipWithIndex()
        .map { case (row, rowIndex) =>
          row.zipWithIndex.map { case (value, colIndex) =>
            colIndex -> (rowIndex.toInt, value)
          }
        }
        .flatMap( x => x)
        .groupByKey
        .sortByKey()
        .map { case (rowIdx, it) =>
          val arr = new Array[Double](it.size)
          it.foreach { case(idx, value) => arr(idx) = value }
          new IndexedRow(rowIdx, Vectors.dense(arr))
        }

    new IndexedRowMatrix(rdd)
  }

  /**
   * Collects all instances to the driver. Each instance must have exactly nFeatures values,
   * otherwise the matrix shape does not match the flattened array.
   */
  private def transposeLocal(
                              data: RDD[Array[Double]],
                              nFeatures: Int,
                              nInstances: Int)
  : IndexedRowMatrix = {

    val featureArr = data.collect.flatten
    // Breeze fills column-major, so column k is instance k and row i is feature i.
    val mat = new BDM(nFeatures, nInstances, featureArr)

    val featureRows = new ArrayBuffer[(Int, Array[Double])](nFeatures)
    var i = 0
    while(i < nFeatures) {
      featureRows += ((i, mat(i, ::).t.toArray))
      i = i + 1
    }

    val indexedRows = featureRows.toArray.map(row => new IndexedRow(row._1, Vectors.dense(row._2)))
    // The feature rows are spread over eight partitions and cached for the repeated dot passes.
    val rdd = data.sparkContext.parallelize(indexedRows, 8).repartition(8)
    rdd.cache

    new IndexedRowMatrix(rdd)
  }

  /**
   * Computes each row's inner product with vec; sorting by row index puts feature i's value at
   * position i when the indices run from 0.
   */
  def dot(mat : IndexedRowMatrix, vec : BDV[Double]): BDV[Double] = {
    require(mat.numCols() == vec.size)

    val arr = mat.rows
      .map { row => (row.index, asBreeze(row.vector).dot(vec)) }
      .collect()

    new BDV(arr.sortBy(_._1).map(_._2))
  }
}
