/*
 * Checks tokenizing, reading a graded training file with its warnings, finding and reading files
 * by pattern, and CSV output of a feature vector, writing into fresh temporary folders.
 */
package ag

import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import scala.collection.mutable.ArrayBuffer
import ag.Utils.{ Log, withPrint }
import ag.utils._

class UtilsTest {
  /**
   * A def, so each use creates a new temporary folder.
   */
  def tmpDir = Files.createTempDirectory("ag").toFile

  @Test def tokenisesAnswer() {
    // normalizePossesives runs before decontract, hyphens split, edge punctuation drops
    assertEquals(Seq('the, 'catS, 'well, 'known, 'is, 'not, 'it),
      AutoGradeTokenizer("  The cat's  well-known, isn't it?").toSeq)
  }

  @Test def readsTrainingFileSkippingBadLines() {
    val fn = new File(tmpDir, "q.train").getPath
    // The third line's grade is above 1 and the fourth has none; both are skipped with a WARN
    // numbered 2 and 3, counting from zero.
    withPrint(fn) { _.print("1 good answer\n.5 half\n1.5 too high\nno grade here") }
    val warns = ArrayBuffer[String]()
    implicit val log = new Log { override def apply(level: String, format: String, args: Any*) { if (level == "WARN") warns += format.format(args: _*) } }
    assertEquals(Seq("good answer" -> 1.0, "half" -> 0.5), trainingFileInput(fn).toSeq)
    assertEquals(2, warns.length)
    assertTrue(warns(0).contains("Line [2]") && warns(1).contains("Line [3]"))
  }

  /**
   * A missing file stops with an AssertionError rather than a warning.
   */
  @Test(expected = classOf[AssertionError]) def missingTrainingFileFails() {
    implicit val log = new Log
    trainingFileInput(new File(tmpDir, "none.train").getPath)
  }

  @Test def findsFilesByPatternAndReadsThem() {
    val dir = tmpDir
    // A folder matching the pattern is left out; only the regular file is found, as an absolute
    // path.
    new File(dir, "sub.train").mkdir()
    withPrint(new File(dir, "a.train").getPath) { _.print("x\ny") }
    withPrint(new File(dir, "b.txt").getPath) { _.print("z") }
    val found = getFilesByPattern(dir.getPath, "^.*\\.train$")
    assertEquals(Seq(new File(dir, "a.train").getAbsolutePath), found.toSeq)
    assertEquals("x\ny", fileText(found(0)))
  }

  @Test def vectorifiesToCSV() {
    assertEquals("0.5,2.0,0.0", vectorify(Array(0.5, 2.0, 0.0)).mkCSVString)
  }
}
