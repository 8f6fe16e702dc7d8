/*
 * Checks the grading metrics against small hand-worked answers: grams sorted by grade, edit
 * distance, count similarity, length penalties, n-gram counts, clipped precision and BLEU with and
 * without smoothing, comparing reals within 1e-9.
 */
package ag

import org.junit.Test
import org.junit.Assert._
import ag.utils._
import ag.algorithms._

class AlgorithmsTest {
  val tok = AutoGradeTokenizer
  val e = 1e-9

  @Test def partitionsGrams() {
    val trains = Array(tok("x y") -> 1.0, tok("x z") -> 1.0, tok("x") -> 0.9, tok("y") -> 0.0, tok("y z") -> 0.2, tok("w") -> 0.1)
    val parts = partitionGrams2(trains, Set(), 1)
    // x: (4/4)/(1/4) good; y: (2/4)/(3/4) bad; z seen in only two answers
    assertEquals(Map('x -> 'good, 'y -> 'bad, 'z -> 'neutral, 'w -> 'neutral), parts)
    assertEquals('neutral, partitionGrams2(trains, Set('x), 1)('x))
    // Bigram keys join their two words with a hyphen, as in x-y.
    assertEquals(Set(Symbol("x-y"), Symbol("x-z"), Symbol("y-z")), partitionGrams2(trains, Set(), 2).keySet)
  }

  @Test def levenDistanceOverLongerLength() {
    // Three edits divided by the longer length, seven.
    assertEquals(3.0 / 7, levenDistance("kitten".toArray, "sitting".toArray), e)
  }

  @Test def wordCountSimilarity() {
    // Counts (2,1) against (1,0) give the cosine 2/(√5·1); an empty candidate gives 0.
    assertEquals(2 / math.sqrt(5), ag.algorithms.wordCountSimilarity(tok("x x y"), tok("x")), e)
    assertEquals(0.0, ag.algorithms.wordCountSimilarity(Array(), tok("x")), e)
  }

  @Test def lengthPenalties() {
    // exp(1 − 10/5) when the first length is twice the second, and 1 with them swapped; the dual
    // form gives the same either way, and rateLengths on 4 and 8 tokens gives exp(1 − 8/4).
    assertEquals(math.exp(-1), brevityPenalty(10, 5), e)
    assertEquals(1.0, brevityPenalty(5, 10), e)
    assertEquals(dualBrevityPenalty(8, 4), dualBrevityPenalty(4, 8), e)
    assertEquals(math.exp(-1), rateLengths(tok("a b c d"), tok("a b c d e f g h")), e)
  }

  @Test def countsNgrams() {
    // Windows overlap, so a-b is counted at positions 0 and 2.
    assertEquals(Map(Symbol("a-b") -> 2, Symbol("b-a") -> 1), ngramCounts(Seq("a", "b", "a", "b"), 2))
    assertEquals(Map('a -> 2, 'b -> 2), tngramCounts(tok("a b a b"), 1))
  }

  @Test(expected = classOf[IllegalArgumentException]) def ngramCountsRejectsEmpty() {
    ngramCounts(Seq(), 1)
  }

  @Test def clipsNgramPrecision() {
    // "the" appears three times in the candidate but is clipped to its single reference
    // occurrence.
    assertEquals(1.0 / 3, indivModNgramPrec(1)(tok("the the the"), tok("the cat")), e)
    // clipped by the highest count in any reference
    assertEquals(2.0 / 3, compModNgramPrec(1)(tok("the the the"), Array(tok("the cat"), tok("the the"))), e)
    // A two-token answer has no trigrams, so the precision is 0.
    assertEquals(0.0, compModNgramPrec(3)(tok("the cat"), Array(tok("the cat"))), e)
  }

  @Test def bleuSmoothedOrNot() {
    val a = tok("The cat sat on the mat.")
    assertEquals(List(0.25, 0.25, 0.25, 0.25), getWeights(4))
    assertEquals(1.0, bleuScore(4)(a, a), e)
    // bigram precision 0: smoothed keeps the unigram part, unsmoothed gives 0
    assertEquals(math.sqrt(2) - 1, compositeBleuScore(2)(tok("a b"), Array(tok("b a"))), e)
    // smoothing is shared mutable state; the finally restores it so later tests see smoothing on.
    smoothing = false
    try assertEquals(0.0, compositeBleuScore(2)(tok("a b"), Array(tok("b a"))), e)
    finally smoothing = true
    assertEquals(0.0, unsmoothedWeightedGM(Array(0.5 -> 0.5, 0.0 -> 0.5)), e)
    assertEquals(math.sqrt(0.5), unsmoothedWeightedGM(Array(0.5 -> 0.5, 1.0 -> 0.5)), e)
    // Smoothing adds 1 to each precision before the weighted mean and subtracts it after: √1.5·√1
    // − 1.
    assertEquals(math.sqrt(1.5) - 1, smoothedWeightedGM(Array(0.5 -> 0.5, 0.0 -> 0.5)), e)
  }
}
