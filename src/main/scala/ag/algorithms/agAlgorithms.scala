package ag

import scala.collection.mutable.{Map, HashMap, ArrayBuffer, ListBuffer}

package object algorithms {
  import ag.utils._
  
  private def partitionWords2(answers: Array[(Tokens, Double)]): scala.collection.immutable.Map[Symbol, Symbol] = {
    // Mean scores within 0.4..0.6 are neutral.
    val lowerBound = 0.5 - 0.1
    val upperBound = 0.5 + 0.1
    // Words in fewer than 10% of answers stay neutral, e.g. 25 answers need 3.
    val minCount   = math.ceil(answers.length * 0.1)
    val scores = HashMap[Symbol, (Double, Int)]().withDefaultValue((0.0, 0))
    for ( (grams, score) <- answers; word <- grams.distinct ) {
      scores(word) = (scores(word)._1 + score, scores(word)._2 + 1)
    }
    scores.mapValues { case (score, count) =>
      val meanScore = score / count; count match {
        case x if x < minCount  => 'neutral
        case x if meanScore < lowerBound => 'bad
        case x if meanScore > upperBound => 'good
        case _ => 'neutral
    }}.toMap
  }
  
  private def newPartitionWords2(answers: Array[(Tokens, Double)]): scala.collection.immutable.Map[Symbol, Symbol] = {
    val (goodAnswers, badAnswers) = answers.partition { _._2 >= 0.75 } 
    val freqCounts = HashMap[Symbol, (Int, Int)]().withDefaultValue((0, 0))
    // count in dee goods
    for ( (grams, score) <- goodAnswers; word <- grams.distinct ) {
      freqCounts(word) = (freqCounts(word)._1 + 1, freqCounts(word)._2)
    }
    // now count the bads
    for ( (grams, score) <- badAnswers; word <- grams.distinct ) {
      freqCounts(word) = (freqCounts(word)._1, freqCounts(word)._2 + 1)
    }
    freqCounts.mapValues { case (goodCount, badCount) =>
      val (normalGoodCount, normalBadCount) = (goodCount + 1, badCount + 1)
      val countSum = normalGoodCount + normalBadCount
      // countSum includes the two added ones, so this means fewer than 3 raw occurrences.
      if (countSum < 5) { 'neutral } 
      else {
        val normGood = normalGoodCount.toDouble / (goodAnswers.length + 1)
        val normBad = normalBadCount.toDouble / (badAnswers.length + 1)
        val goodnessRatio = normGood / normBad
        // Only a ratio of exactly 1.1 is neutral.
        if (goodnessRatio < 1.1) 'bad else if (goodnessRatio > 1.1) 'good else 'neutral
      }
    }.toMap
  }
    
  /**
   * This function partitions all n-grams that appear in the answers based on their 'goodness'.
   * Trains is an array of correlations between question list items (which are token lists)
   * and scores indicating how good these guys are.  We want to partition these things into
   * two categories: good grams, and bad grams.
   * 
   * The algorithm works as follows:  answers scoring at least 0.75 count as good, the rest
   * as bad.  Each gram is counted once per answer it appears in, separately for the good and
   * the bad answers.
   * 
   * Each gram then is either good, bad, or neutral depending on the ratio of its normalized
   * good and bad counts; rare or blacklisted grams are neutral.
   **/
  def partitionGrams2(trains: Array[(Tokens, Double)], blacklist: Set[Symbol], n: Int): scala.collection.immutable.Map[Symbol, Symbol] = {
    // separate into good and bad answers
    val (goodAnswers, badAnswers) = trains.partition { _._2 >= 0.75 }
    // good and bad counts per gram
    val freqCounts = HashMap[Symbol, (Int, Int)]().withDefaultValue((0, 0))
    // count in dee goods
    for ( (grams, score) <- goodAnswers; word <- tngramCounts(grams, n).keys.toArray.distinct ) {
      freqCounts(word) = (freqCounts(word)._1 + 1, freqCounts(word)._2)
    }
    // now count the bads
    for ( (grams, score) <- badAnswers; word <- tngramCounts(grams, n).keys.toArray.distinct ) {
      freqCounts(word) = (freqCounts(word)._1, freqCounts(word)._2 + 1)
    }
    freqCounts.toArray.map { case (gram, (goodCount, badCount)) =>
      val (normalGoodCount, normalBadCount) = (goodCount + 1, badCount + 1)
      val countSum = normalGoodCount + normalBadCount
      val rating = {
        // Raw good plus bad counts must reach 3, so a gram seen in fewer than three answers stays
        // neutral. A ratio of exactly 1.5 is also neutral.
        if (countSum - 2 >= 3 && !blacklist.contains(gram)) {
          // The +1 on counts and on answer totals keeps the ratio finite when one side has no
          // answers. Example: 10 good and 5 bad answers, gram in 4 good and 1 bad: (5/11)/(2/6) ≈
          // 1.36, so 'bad.
          val normGood = normalGoodCount.toDouble / (goodAnswers.length + 1)
          val normBad = normalBadCount.toDouble / (badAnswers.length + 1)
          val goodnessRatio = normGood / normBad
          if (goodnessRatio < 1.5) ('bad) else if (goodnessRatio > 1.5) ('good) 
          else ('neutral) 
        } else ('neutral)
      }; (gram, rating)  
    }.toMap
  }
  
  private def reportWordRatings(wrTable: Map[Symbol, Symbol]): String = {
    val table = wrTable.toList.map { case (k,v) => (k.name, v.name) }
    // max throws on an empty table. Each word is padded to the longest width plus one so ratings
    // line up.
    val maxW  = table.map(_._1.length).max
    table.map { case (word, rating) => 
      word + (" " * (1 + maxW - word.length)) + rating 
    } mkString("\n")
  }
  
  //Minimum number of operations (insertion, deletion, or edit) to go from s to t, divided by the longer length.
  def levenDistance[T](s:Array[T], t: Array[T]) = {
    val m = s.length
    val n = t.length
    val d = ArrayBuffer.fill(m+1)(ArrayBuffer.fill(n+1)(0))
    for (i <- 1 to m)
      d(i)(0) = i
    for (j <- 1 to n)
      d(0)(j) = j
    for (j <- (1 to n); i <- (1 to m)) {
      d(i)(j) = if (s(i-1) == t(j-1))
	d(i-1)(j-1)
      else
	List(d(i-1)(j)+1, //deletion
	     d(i)(j-1)+1, //insertion
	     d(i-1)(j-1)+1 //substitution
	     ).min
    }
    // If both inputs are empty this is 0.0/0, i.e. NaN. Example: kitten/sitting, distance 3 over 7
    // ≈ 0.43.
    d(m)(n).toDouble/(math.max(s.length, t.length))
  }
  
  //Another Levenshtein variant, one that uses knowledge from wordnet to determine if the "edit" sufficiently preserves
  //the meaning
  def WNlevenDistance(s:Tokens, t:Tokens) = {
    val m = s.length
    val n = t.length
    val d = ArrayBuffer.fill(m+1)(ArrayBuffer.fill(n+1)(0))
    for (i <- 1 to m)
      d(i)(0) = i
    for (j <- 1 to n)
      d(0)(j) = j
    for (j <- (1 to n); i <- (1 to m)) {
      // A pair counts as equal when WordNet says same meaning, not only on identity.
      d(i)(j) = if (WN.sameMeaning(WN.toTokens(s(i-1)),WN.toTokens(t(j-1))))
	d(i-1)(j-1)
      else
	List(d(i-1)(j)+1, //deletion
	     d(i)(j-1)+1, //insertion
	     d(i-1)(j-1)+1 //substitution
	     ).min
    }
    d(m)(n).toDouble/(math.max(s.length, t.length))
  }  

  //Returns cosine similarity between two bags of words.
  def wordCountSimilarity(a:Tokens, b:Tokens) = {
    def vecNorm(v:Array[Double]) = { require(v.length > 0); math.sqrt(v map { n:Double => n * n} sum) }
    def countNorm(c:Map[Symbol, Int]) = { require(c.size > 0); vecNorm(c.values.map(_.toDouble).toArray) }
    // Empty input returns 0 before countNorm's require could fail.
    if (a.length == 0 || b.length == 0)
      0
    else {
      val aCounts = countTokens(a)
      val bCounts = countTokens(b)

      var dotProduct = 0
      
      for ((word, count) <- aCounts)
	// bCounts defaults to 0, so words missing from b add nothing.
	dotProduct += count*bCounts(word)
      
      // Example: a = x x y, b = x: 2 / (√5 · 1) ≈ 0.89.
      val result = dotProduct /(countNorm(aCounts) * countNorm(bCounts))
      assert(oneRange(result), "OUT OF RANGE WC SIMILARITY SCORE: " + result)
      result
    }
  }

  //Using wordnet to substitute synonyms wherever possible, then computes wordCountSimilarity.
  def WNwordCountSimilarity(a:Tokens, b:Tokens) = {
    val aSub = 
      a.map{ t =>
	if (b contains t)
	  t
	else {
	  var res = t
	  // If several tokens of b share t's meaning, the last one wins.
	  for (v <- b)
	    if (WN.sameMeaning(v, t))
	      res = v
	  res
	}}
    wordCountSimilarity(aSub, b)
  }

  def brevityPenalty(r: Int, c: Int): Double = {
    require(r > 0 && c > 0)
    // A candidate no shorter than the reference is not penalised (c == r gives exp(0) = 1). r=10,
    // c=5 gives exp(-1) ≈ 0.37.
    if (c > r) 1.0 else math.exp(1 - (r.toDouble / c.toDouble))
  }
  
  def dualBrevityPenalty(r: Int, c: Int): Double = {
    require(r > 0 && c > 0)
    val numer = math.max(r, c).toDouble
    val denom = math.min(r, c).toDouble
    // Symmetric in r and c: lengths 4 and 8 give exp(1 - 2) ≈ 0.37 either way.
    math.exp(1 - (numer / denom))
  }
  
  def rateLengths(can: Tokens, ref: Tokens): Double = 
    dualBrevityPenalty(can.length, ref.length)
  
  def tngramCounts(s: Tokens, n: Int) = { 
    ngramCounts(stringGlue(s), n)
  }
  
  def ngramCounts(s: Seq[String], N: Int): Map[Symbol, Int] = {
    require(N > 0, "huh? N = 0 in ngramCounts")
    require(s.length > 0, "huh? sequence is empty")
    require(s.forall(str => str.length > 0), "huh? one of the strings in the sequence is empty.")
    val ngramify = ngrams(N, N, "-")
    val ngramArray = ngramify(s)
    countTokens(ngramArray)
  }
  
  private def ngrams(minOrder: Int = 1, maxOrder: Int = 3, separator: String = "-") = 
    (s: Seq[String]) => {
      val ret = ArrayBuffer[Symbol]()
      for (order <- minOrder to maxOrder) {
        val history = ListBuffer[String]()
        for (c <- s) {
          // The window keeps the last `order` strings. For order 2 over a, b, c it emits a-b and
          // b-c.
          if (history.length >= order) history.remove(0)
          history += c
          if (history.length == order) {
            ret += Symbol(history.mkString(separator))
          }
        }
      }
      // our final result
      ret.toArray
    }
  
  private def countTokens(tokens: Array[Symbol]) = {
    val counts = HashMap[Symbol, Int]().withDefaultValue(0)
    for (s <- tokens)
      counts(s) += 1
    counts
  }

  def getWeights(n: Int) = {
    require(n > 0)
    // Uniform weights, e.g. n=4 gives 0.25 each.
    List.fill(n)(1.0/n)
  }
  
  def indivModNgramPrec(n: Int): (Tokens, Tokens) => Double = 
    (can, ref) => {
      require(n > 0 && can.length > 0 && ref.length > 0)
      // just make our reference corpus an array of words and pass it in
      compModNgramPrec(n)(can, Array(ref))
    }
  
  def WNindivModNgramPrec(n: Int): (Tokens, Tokens) => Double = 
    (can, ref) => {
      require(n > 0 && can.length > 0 && ref.length > 0)
      // just make our reference corpus an array of words and pass it in
      WNcompModNgramPrec(n)(can, Array(ref))
    }
  
  def compModNgramPrec(N: Int): (Tokens, Array[Tokens]) => Double = 
    (can, refs) => {
      require(N > 0 && can.length > 0 && refs.length > 0 && refs.forall(_.length > 0))
      val c = stringGlue(can)
      val rs = refs.map(stringGlue(_))
      // This guard keeps ngramCounts from failing on too few strings. With at least N strings
      // there is at least one gram, so countGram below is never zero.
      if (c.length < N) { // candidate is too small, no n-grams found of size N
        0
      } else {
        // ngram the candidate and the references
        val candidateGrams = ngramCounts(c, N)
        val referenceGrams = for (r <- rs) yield ngramCounts(r, N)
        
        // each candidate gram count is clipped by its highest count in any reference
        val countClipGrams = candidateGrams.map { case (gram, count) =>
          // Reference maps come from countTokens and default to 0, so a gram absent from every
          // reference clips to 0. Example: candidate "the the the", reference "the cat", unigrams:
          // min(3, 1) gives precision 1/3.
          math.min(count, referenceGrams.map(r => r(gram)).max)
        }.sum
        
        val countGram   = candidateGrams.values.sum
        assert(countGram != 0, "COUNT GRAM CANT BE ZERO!\n" + symstr(can) + "\n" + refs.map(r => symstr(r)).mkString("\n"))
        val result = countClipGrams.toDouble / countGram.toDouble
        assert(oneRange(result), "OUT OF RANGE " + N + "-GRAM PRECISION SCORE: " + result)
        result
      }
    }
  
  def WNcompModNgramPrec(n: Int): (Tokens, Array[Tokens]) => Double = 
    (can, refs) => {
      require(n > 0 && can.length > 0 && refs.length > 0 && refs.forall(_.length > 0))
      
      if (can.length < n) { // candidate is too small, no n-grams found of size N
        0
      } else {
        // takes from the reference grams with the same meaning as g, up to c in all
	def internalProcess(ref:Map[Symbol, Int], g:Symbol, c:Int):Int = {
	  var res = 0
	  for ( (k,v) <- ref) {
	    if (WN.sameMeaning(k, g)) {
	      val taken = math.min(v,c - res)
	      ref(k) = ref(k) - taken
	      res += taken
	    }
	  }
	  res
	}
      
	def internalScore(ref:Map[Symbol,Int],g:Symbol) = {
	  var res = 0
	  for ( (k, v) <- ref) {
	    if (WN.sameMeaning(k,g)) {
	      res += v
	    }
	  }
	  res
	}

	def bestMatchIdx(g:Symbol, maps:Array[Map[Symbol,Int]]) = {
	  val ns = maps map ( internalScore(_, g) )
	  var t = 0
	  var idx = 0
	  for (i <- 0 until ns.length)
	    if (ns(i) > t) {
	      t = ns(i)
	      idx = i
	    }
	  idx
	}

        // ngram the candidate and the references
        val canM = ngramCounts(stringGlue(can),n)
        val refsM = refs map (r => ngramCounts(stringGlue(r),n))
        
        // now that we're loaded, make sure candidates are matched with references
	// only once
	canM.toArray.map( t => internalProcess(refsM(bestMatchIdx(t._1,refsM)),t._1,t._2)).sum/canM.values.sum.toDouble
      }
    }
  
   // This is a mutable flag shared by compositeBleuScore and WNcompositeBleuScore; changing it
   // switches both.
   var smoothing = true
   
   def smoothedWeightedGM(ns: Array[(Double, Double)]) = {
    require(ns.length > 0)
    // Precisions are shifted by 1 before slog and the result by -1 after, so a zero precision
    // doesn't zero the whole mean.
    math.exp(ns.map( t => t._2 * slog(1 + t._1)).sum) - 1
   }
  
  def unsmoothedWeightedGM(ns: Array[(Double, Double)]) = {
    require(ns.length > 0)
    // Any zero precision returns 0 here, so slog only receives positive values.
    if (ns.map(_._1).reduce(_ * _) <= 0) {
      0
    } else {
      math.exp(ns.map(t => t._2 * slog(t._1)).sum)
    }
  }
  
  // bilingual evaluation understudy
  def bleuScore(n: Int): (Tokens, Tokens) => Double = 
    (can, ref) => {
      require(n > 0 && can.length > 0 && ref.length > 0)
      compositeBleuScore(n)(can, Array(ref))
    }
  
  def WNbleuScore(n: Int): (Tokens, Tokens) => Double = 
    (can, ref) => {
      require(n > 0 && can.length > 0 && ref.length > 0)
      WNcompositeBleuScore(n)(can, Array(ref))
    }
  
  def compositeBleuScore(n: Int): (Tokens, Array[Tokens]) => Double = 
    (can, refs) => {
      require(n > 0 && can.length > 0 && refs.length > 0 && refs.forall(_.length > 0), 
              "n = " + n + " can len " + can.length + " refs len" + refs.length)
      val precisions = for (i <- (1 to n)) yield compModNgramPrec(i)(can, refs)
      val weights = getWeights(n)
      val minLength = refs.map(_.length).min // shortest reference length
      
      val gm = {
         if (smoothing) 
           smoothedWeightedGM(precisions.zip(weights).toArray)
         else
           unsmoothedWeightedGM(precisions.zip(weights).toArray)
      }
      
      // Brevity is judged against the shortest reference.
      val result = brevityPenalty(minLength, can.length) * gm
      assert(oneRange(result), "OUT OF RANGE BLEU SCORE: " + result)
      result
    }
    
  def WNcompositeBleuScore(n: Int): (Tokens, Array[Tokens]) => Double = 
    (can, refs) => {
      require(n > 0 && can.length > 0 && refs.length > 0 && refs.forall(_.length > 0))
      val precisions = for (i <- (1 to n)) yield WNcompModNgramPrec(i)(can, refs)
      val weights = getWeights(n)
      val minLength = refs.map(_.length).min // shortest reference length
      
      val gm = {
         if (smoothing) 
           smoothedWeightedGM(precisions.zip(weights).toArray)
         else
           unsmoothedWeightedGM(precisions.zip(weights).toArray)
      }
      
      val result = brevityPenalty(minLength, can.length) * gm
      assert(oneRange(result), "OUT OF RANGE BLEU SCORE: " + result)
      result
    }
} //algorithms package object
