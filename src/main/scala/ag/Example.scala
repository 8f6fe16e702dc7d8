/*
 * Tokenizes the first two arguments as reference and candidate, prints both with three plain
 * scores, and only when a third argument is given opens WordNet there and adds the synonym-aware
 * scores.
 */
package ag

import ag.utils._
import ag.algorithms._

// compares a candidate answer with a reference answer: Example REFERENCE CANDIDATE [WORDNET_DIR]
object Example {
  def main(args: Array[String]) {
    val ref = AutoGradeTokenizer(args(0))
    val can = AutoGradeTokenizer(args(1))
    println("reference: " + symstr(ref) + "\ncandidate: " + symstr(can))
    // Every metric takes the candidate first and the reference second.
    println("levenDistance: " + levenDistance(can, ref))
    println("wordCountSimilarity: " + wordCountSimilarity(can, ref))
    println("bleuScore(4): " + bleuScore(4)(can, ref))
    if (args.length > 2) {
      WN.initDatabase(args(2))
      println("WNlevenDistance: " + WNlevenDistance(can, ref))
      println("WNwordCountSimilarity: " + WNwordCountSimilarity(can, ref))
      println("WNbleuScore(4): " + WNbleuScore(4)(can, ref))
    }
  }
}
