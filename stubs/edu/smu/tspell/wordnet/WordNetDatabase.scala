// Stand-in for the JAWS WordNet API, which no registry here serves: only what ag.utils.WN calls.
// The reading of the WordNet files is handed on to edu.mit:jwi.
package edu.smu.tspell.wordnet

import java.io.File
import scala.collection.JavaConverters._
import edu.mit.jwi.Dictionary
import edu.mit.jwi.item.POS

class Synset(words: Array[String]) {
  def getWordForms: Array[String] = words
}

class WordNetDatabase(dict: Dictionary) {
  // every synset, of any part of speech, that holds the word
  def getSynsets(word: String): Array[Synset] =
    POS.values.flatMap(pos => Option(dict.getIndexWord(word, pos))).flatMap { idx =>
      idx.getWordIDs.asScala.map(id => new Synset(dict.getWord(id).getSynset.getWords.asScala.map(_.getLemma).toArray))
    }
}

object WordNetDatabase {
  // opens the database in the folder named by the system property wordnet.database.dir
  def getFileInstance(): WordNetDatabase = {
    val dir = System.getProperty("wordnet.database.dir")
    val dict = new Dictionary(new File(dir))
    if (!dict.open()) throw new IllegalStateException("Can't open WordNet database in " + dir)
    new WordNetDatabase(dict)
  }
}
