/*
 * Helpers for reading graded training text, tokenizing it and comparing words through WordNet.
 * trainingFileInput turns each "NUMBER text" line into a (text, grade) pair. The private readers
 * pass those pairs through AutoGradeTokenizer so the text becomes Tokens. AutoGradeTokenizer
 * chains string rewrites that end in a split into Symbols. WN wraps a WordNet database with
 * in-memory caches for synonym sets and meaning checks; initDatabase has to run before any lookup.
 */
package ag

import scala.collection.mutable
import scala.collection.mutable.{ ArrayBuffer, HashMap }
import Utils.{ Fatal, Log, FileLines, s2f, withPrint, withObjectOutput, withObjectInput }
import mira.FV

package object utils {
  type Tokens = Array[Symbol]
  type SimScore = (Tokens, Tokens) => Double

  /**
   * Natural log that fails an assertion naming the value for zero or negative input, instead of
   * returning negative infinity or NaN.
   */
  def slog(n: Double) = {
    assert(n > 0, "CANT TAKE LOG OF: " + n)
    math.log(n)
  }

  /**
   * Allows 0.01 of slack on each side, so -0.01 and 1.01 pass while 1.02 does not.
   */
  def oneRange(n: Double) = (n >= 0.0 - 0.01) && (n <= 1.00 + 0.01)

  // glue to produce [non-Symbol] Seq[String] from Array[Symbol]
  def stringGlue(input: Tokens) = (input.map(s => s.name)).toSeq

  def symstr(a: Tokens): String = a.map(_.name).mkString(" ")

  private def tokenizeEvent(e: (String, Double)) = { AutoGradeTokenizer(e._1) -> e._2 }
  /**
   * Together with numberizeEvent this round-trips a grade through its string form, e.g. 0.5
   * becomes '0.5 and then 0.5 again.
   */
  private def symbolizeEvent(e: (Tokens, Double)) = { e._1 -> Symbol(e._2.toString) }
  private def numberizeEvent(e: (Tokens, Symbol)) = { e._1 -> e._2.name.toDouble }
  private def symbolizeVec(v: (FV, Double)) = v._1 -> Symbol(v._2.toString)

  private def eventstr(in: (Tokens, Double)) = in._2 + "\t" + symstr(in._1)

  /**
   * Feature indexes start at 0, so Array(0.3, 0.7) becomes the pairs (0, 0.3) and (1, 0.7).
   */
  def vectorify(features: Array[Double]) = new FV((0 until features.length) zip features)

  /**
   * The grade needs at least one digit, optionally after a dot, followed by whitespace. "0.75 good
   * answer" gives grade "0.75" and text "good answer", ".5 x" also matches, and "1. x" or "-0.2 x"
   * do not.
   */
  val eventExpression = """^(\d*\.?\d+)\s+(.*)$""".r

  // training file must be of the form
  // NUMBER<ws>text
  // where NUMBER is parse'able as a Double
  def trainingFileInput(trainfn: String)(implicit log: Log) = {
    assert(s2f(trainfn).existe, "Can't find training data file " + trainfn)
    log("INFO", "Reading training data from file [%s].", trainfn)
    val events = ArrayBuffer[(String, Double)]()
    // idx is zero-based, so warnings count the first line as 0.
    new FileLines(trainfn).zipWithIndex.foreach {
      case (line, idx) =>
        line match {
          case eventExpression(grade, text) =>
            try {
              val g = grade.toDouble
              // The bounds here are exact and inclusive, with none of the slack that oneRange
              // allows.
              if ((g < 0.0) || (g > 1.0)) {
                log("WARN", "File [%s] Line [%d] => grade-string [%s] parsed as [%f] not in required range of [0.0, 1.0] (skipping line).", trainfn, idx, grade, g)
              } else {
                events.append(text -> g)
              }
            } catch {
              case e: Exception => log("WARN", "File [%s] Line [%d] => Failed to convert grade-string [%s] to double (skipping line).", trainfn, idx, grade)
            }
          case _ => log("WARN", "File [%s] Line [%d] => Failed to parse text [%s].", trainfn, idx, line)
        }

    }
    // Holds only the accepted lines, in file order.
    events.toArray
  }

  /**
   * ext goes into the regex as given, so "train" gives "^.*\.train$".
   */
  private def getFilesByExt(dir: String, ext: String) = getFilesByPattern(dir, "^.*\\." + ext + "$").toArray
  def getFilesByPattern(dir: String, pattern: String) = {
    // The pattern must match the whole absolute path, not just the file name, and directories are
    // left out.
    s2f(dir).listFiles.filter(!_.isDirectory).map(_.getAbsolutePath).filter(_.matches(pattern)).toArray
  }

  private def getAllTrainingData(dir: String)(implicit log: Log) = {
    getFilesByExt(dir, "train").flatMap(s => trainingFileInput(s).map(tokenizeEvent)).toArray
  }
  // get all events from files matching regex
  private def getTrainingData(dir: String, pattern: String)(implicit log: Log) = {
    getFilesByPattern(dir, pattern).flatMap(s => trainingFileInput(s).map(tokenizeEvent)).toArray
  }

  private def getRawData(dir: String, pattern: String)(implicit log: Log) = {
    getFilesByPattern(dir, pattern).flatMap(s => trainingFileInput(s)).toArray
  }

  private def getDirsByPattern(dir: String, pattern: String) = {
    s2f(dir).listFiles.filter(_.isDirectory).map(_.getAbsolutePath).filter(_.matches(pattern)).toArray
  }

  // read in a text file as a single string
  def fileText(fn: String) = {
    new FileLines(fn).mkString("\n")
  }

  private def mergeFiles(ins: Array[String], out: String) {
    // Writes the files' contents joined with one newline between files.
    withPrint(out) { f => f.print(ins.map(fileText).mkString("\n")) }
  }

  //just utilities
  private def matrixToCSV(m: Array[Array[Double]], fn: String) { withPrint(fn) { f => f.print(m.map(_.mkString(",")).mkString("\n")) } }

  private def vectorsToCSV(vecs: Array[FV], fn: String) { withPrint(fn) { f => f.print(vecs.map(_.mkCSVString).mkString("\n")) } }
  /**
   * Each row puts the grade first, followed by the vector's CSV fields.
   */
  private def gradedVectorstoCSV(gts: Array[(FV, Double)], fn: String) { withPrint(fn) { f => f.print(gts.map { case (v, g) => g + "," + v.mkCSVString }.mkString("\n")) } }
}

package utils {

  object AutoGradeTokenizer {
    /**
     * Lazy because cleanSpace's default and agSplit come from vals declared further down, which a
     * plain val would read before they are set. The order matters: normalizeAbbrs needs uppercase
     * letters, so it runs before lowerCase.
     */
    lazy val internalTokenizer = cleanSpace() andThen normalizeAbbrs andThen lowerCase andThen normalizePunct andThen normalizePossesives andThen decontract() andThen agSplit

    def apply(in: String) = internalTokenizer(in)

    val keepPunct = false
    val unwanted = "[\\.!,\\?]+".r

    //SEPunctWord matches on punctuation
    val Abbr = "^([A-Za-z]|\\d+)\\.$".r
    val SEPunctWord = "^(\\p{P}+)(([^\\p{P}]|[\\p{Pc}])+?)(\\p{P}+)$".r
    val EndPunctWord = "^(([^\\p{P}]|[\\p{Pc}])+?)(\\p{P}+)$".r
    val StartPunctWord = "^(\\p{P}+)(([^\\p{P}]|[\\p{Pc}])+)$".r

    def cleanSpace(space: String = defaultSpace) = (s: String) => s.trim.replaceAll(space, " ");

    /**
     * Joins spaced single-letter abbreviations, e.g. "U. S." becomes "U.S.".
     */
    val normalizeAbbrs = (s: String) => s.replaceAll("([A-Z]\\.)\\s*([A-Z]\\.)", "$1$2")

    val lowerCase = (s: String) => s.toLowerCase

    val normalizePunct = (s: String) => s.replaceAll("[\u2026\u22ee\ufe19]", "...").replaceAll("\\p{Pd}", "-").replaceAll("(\\p{Pi}|\\p{Pf})", "\"").replaceAll("\\p{Ps}", "(").replaceAll("\\p{Pe}", ")")

    /**
     * "john's" becomes "johnS". After lowerCase the only uppercase letter left is this marker.
     */
    val normalizePossesives = (s: String) => s.replace("'s", "S")

    /**
     * Each matched suffix is replaced by a space plus its expansion, so "don't" becomes "do not"
     * and "they'll" becomes "they will". A suffix missing from the map is kept as it was, after a
     * space.
     */
    def decontract(map: mutable.Map[String, String] = mutable.Map("'s" -> "is", "'ll" -> "will", "n't" -> "not", "'re" -> "are", "'d" -> "would")) = (s: String) => "('s|'ll|n't|'re|'d)\\b".r.replaceAllIn(s, m => " " + (if (map.isDefinedAt(m.toString())) map(m.toString()) else m.toString()))
    val defaultSpace = "(\\s|\\p{Zs})+"

    /**
     * Splits on whitespace and hyphens. A single letter or number ending in a dot keeps its dot
     * ("a." stays "a."). Punctuation at either end of a word is dropped while keepPunct is false,
     * e.g. "(hello)," gives 'hello and "end." gives 'end.
     */
    val agSplit = (s: String) => s.split("(\\s|\\p{Zs}|-)+").flatMap(s => s match {
      case Abbr(g) => Array(g + ".")
      case SEPunctWord(p1, w, _, p2) => if (keepPunct) Array(p1) ++ w.split(unwanted.toString) ++ Array(p2) else w.split(unwanted.toString)
      case EndPunctWord(w, _, p) => if (keepPunct) w.split(unwanted.toString) ++ Array(p) else w.split(unwanted.toString)
      case StartPunctWord(p, w, _) => if (keepPunct) Array(p) ++ w.split(unwanted.toString) else w.split(unwanted.toString)
      case _ => s.split(unwanted.toString)
    }).map(Symbol(_))

  }

  import edu.smu.tspell.wordnet._

  object WN {
    /**
     * database stays null until initDatabase runs. cache maps a word to its synonym set, and
     * meaningCache maps an "a-b" key to the result for that pair.
     */
    private var database: WordNetDatabase = null
    private var done = false
    private var cache = mutable.HashMap[Symbol, Set[Symbol]]()
    private val meaningCache = mutable.HashMap[Symbol, Boolean]()
    /**
     * done is set before the attempt, so only the first call does anything, even if it throws
     * Fatal. The lookup of "hello" is a probe that the database answers.
     */
    def initDatabase(dir: String) {
      if (!done) {
        done = true
        System.setProperty("wordnet.database.dir", dir)
        try {
          println("Got here ...")
          database = WordNetDatabase.getFileInstance();
          println("Got here 2 ...")
          database.getSynsets("hello")
        } catch {
          case e: Exception => e.printStackTrace(); println("Got " + e);
            throw new Fatal("Could not open WordNet database / WordNet test failed! : ")
        }
      }
    }
    /**
     * Collects the word forms of every synset of the word. Empty results are cached too, so each
     * word is looked up at most once.
     */
    def synonyms(word: String): Set[Symbol] = {
      val w = Symbol(word)
      if (cache contains w) { cache(w) }
      else {
        val synsets: Array[Synset] = database.getSynsets(word)
        val result = synsets.flatMap(s => s.getWordForms.map(Symbol(_))).toSet
        cache(w) = result
        result
      }
    }
    /**
     * Only the synonym cache is written; meaningCache is not saved.
     */
    def saveCache(fn: String) { withObjectOutput(fn)(_.writeObject(cache)) }
    def loadCache(fn: String) =
      // Replaces the whole synonym cache with the stored one and returns true, or returns false
      // and keeps the current cache when the file is missing.
      if (s2f(fn).existe) {
        withObjectInput(fn)(f => cache = f.readObject().asInstanceOf[HashMap[Symbol, Set[Symbol]]]); true
      } else false

    // returns true if any word in/form of a is a synonym of b or vice versa.
    def sameMeaning(a: String, b: String): Boolean = {
      // The key depends on argument order, so ("a", "b") and ("b", "a") are cached separately.
      val rep = Symbol(a + "-" + b)
      if (meaningCache contains rep) { meaningCache(rep) }
      else {
        val aSyn = synonyms(a); val bSyn = synonyms(b)
        val result = a == b || bSyn.contains(Symbol(a)) || aSyn.contains(Symbol(b))
        meaningCache(rep) = result;
        result
      }
    }
    def sameMeaning(a: Tokens, b: Tokens): Boolean =
      if (a.length != b.length) false
      else (a zip b).forall { case (x, y) => sameMeaning(x.name, y.name) }
    /**
     * 'big-dog becomes Array('big, 'dog).
     */
    def toTokens(in: Symbol) = in.name.split("-").map(Symbol(_))
    def sameMeaning(a: Symbol, b: Symbol): Boolean =
      sameMeaning(toTokens(a), toTokens(b))
  }

}
