/*
 * Checks WordNet lookups, the synonym cache file and the synonym-aware metrics against the plain
 * ones; JUnit builds one instance per test, so the constructor calls initDatabase before each
 * test.
 */
package ag

import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import scala.collection.mutable.HashMap
import ag.Utils.{ withObjectOutput, withObjectInput }
import ag.utils._
import ag.algorithms._

class WNTest {
  WN.initDatabase("/usr/share/wordnet")
  val tok = AutoGradeTokenizer
  val e = 1e-9
  val a = tok("The cat sat on the mat.")
  val b = tok("A cat is sitting on the rug!")

  @Test def looksUpWordNet() {
    assertTrue(WN.synonyms("car").contains('automobile))
    assertTrue(WN.sameMeaning("car", "automobile"))
    assertFalse(WN.sameMeaning("car", "dog"))
    assertTrue(WN.sameMeaning(tok("big car"), tok("large automobile")))
    // Phrases of different lengths do not match.
    assertFalse(WN.sameMeaning(tok("big car"), tok("large")))
    // Hyphen-joined n-gram symbols are compared word by word.
    assertTrue(WN.sameMeaning(Symbol("big-car"), Symbol("large-automobile")))
  }

  @Test def keepsCacheInFile() {
    val dir = Files.createTempDirectory("ag").toFile
    val in = new File(dir, "in.cache").getPath
    val out = new File(dir, "out.cache").getPath
    withObjectOutput(in)(_.writeObject(HashMap('zzfoo -> Set('zzbar))))
    assertTrue(WN.loadCache(in))
    // zzfoo is a made-up word, so this set can come only from the loaded cache.
    assertEquals(Set('zzbar), WN.synonyms("zzfoo"))
    WN.saveCache(out)
    assertEquals(Set('zzbar), withObjectInput(out)(_.readObject().asInstanceOf[HashMap[Symbol, Set[Symbol]]])('zzfoo))
    // A missing cache file returns false instead of throwing.
    assertFalse(WN.loadCache(new File(dir, "none").getPath))
  }

  @Test def equalWordsMatchInEveryWNForm() {
    assertEquals(levenDistance(a, b), WNlevenDistance(a, b), e)
    assertEquals(1.0, WNbleuScore(4)(a, a), e)
  }

  @Test def WNlevenDistanceTakesSynonymsAsEqual() {
    // One of three words differs, giving 1/3; with car and automobile taken as equal it falls to
    // 0.
    assertEquals(1.0 / 3, levenDistance(tok("the car stopped"), tok("the automobile stopped")), e)
    assertEquals(0.0, WNlevenDistance(tok("the car stopped"), tok("the automobile stopped")), e)
  }

  @Test def WNwordCountSimilarity() {
    assertEquals(1.0, ag.algorithms.WNwordCountSimilarity(tok("the car"), tok("the automobile")), e)
  }

  @Test def WNprecisionClipsEachGram() {
    assertEquals(1.0, WNindivModNgramPrec(1)(tok("car"), tok("car auto")), e)
    // big-car matches large-automobile in the second reference.
    assertEquals(1.0, WNcompModNgramPrec(2)(tok("big car"), Array(tok("big dog"), tok("large automobile"))), e)
    // car matches automobile once, so the second car is clipped, giving 1/2.
    assertEquals(0.5, WNcompModNgramPrec(1)(tok("car car"), Array(tok("automobile dog"))), e)
  }

  @Test def WNbleu() {
    // both precisions 1, brevity exp(1 - 3/2)
    assertEquals(math.exp(-0.5), WNbleuScore(2)(tok("car auto"), tok("auto car automobile")), e)
    // Matching any one reference is enough.
    assertEquals(1.0, WNcompositeBleuScore(1)(tok("car"), Array(tok("dog"), tok("automobile"))), e)
  }
}
