/*
 * Checks the small value rules the graph layer builds on: glob matching and the relations between
 * globs, conflicts between lock keys, digests over parts and canonical JSON, and the validation of
 * thread metadata. Each test builds values directly and asserts on the results, with no state
 * shared between tests.
 */
package org.misazo.agent.graph

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.graph.tool.{Glob, LockKey}

class GraphRulesTest {

  @Test def globWildcardsKeepToTheirSegments(): Unit = {
    assertTrue(Glob("src/*.scala").matches("src/A.scala"))
    assertFalse(Glob("src/*.scala").matches("src/a/A.scala"))
    assertTrue(Glob("src/**/*.scala").matches("src/A.scala"))
    assertTrue(Glob("src/**").matches("src/a/b/c"))
    assertFalse(Glob("file?.txt").matches("file/.txt"))
  }

  @Test def globOverlapAndCoverAreJudgedOverAllTargets(): Unit = {
    assertTrue(Glob("**").covers(Glob("a/*")))
    assertFalse(Glob("a/*").covers(Glob("**")))
    assertTrue(Glob("a/*.txt").overlaps(Glob("a/b*")))
    assertFalse(Glob("a/*.txt").overlaps(Glob("b/*")))
  }

  /**
   * Keys compare by whole segments: the slash-joined form equals the split form, and code
   * conflicts with code/src beneath it but not with codex. The empty key conflicts with any key.
   */
  @Test def lockKeysConflictPerSegment(): Unit = {
    assertEquals(LockKey("code/src"), LockKey("code", "src"))
    assertTrue(LockKey("code").conflictsWith(LockKey("code/src")))
    assertFalse(LockKey("code").conflictsWith(LockKey("codex")))
    assertTrue(LockKey("").conflictsWith(LockKey("any")))
  }

  /**
   * Parts are framed before hashing, so ab,c and a,bc differ. The digest has 64 characters even
   * for no parts, and canonical sorts object keys at every depth.
   */
  @Test def keyDigestFramesPartsAndCanonicalSortsMembers(): Unit = {
    assertNotEquals(KeyDigest.of(Seq("ab", "c")), KeyDigest.of(Seq("a", "bc")))
    assertEquals(64, KeyDigest.of(Nil).length)
    assertEquals(KeyDigest.canonical(ujson.read("""{"b":1,"a":{"d":2,"c":3}}""")), """{"a":{"c":3,"d":2},"b":1}""")
  }

  /**
   * One error reports both problems, the bad key and the control character in the other value. A
   * valid set survives toJson then fromJson, and matches fails when a queried value differs.
   */
  @Test def threadMetadataListsEveryProblemAndRoundTrips(): Unit = {
    val bad = ThreadMetadata.of(Map("bad key" -> "v", "ok" -> "line\nbreak"))
    assertTrue(bad.left.exists(e => e.message.contains("bad key") && e.message.contains("control character")))
    val good = ThreadMetadata("team" -> "a", "env" -> "prod")
    assertEquals(Right(good), ThreadMetadata.fromJson(good.toJson))
    assertTrue(good.matches(ThreadMetadata("team" -> "a")))
    assertFalse(good.matches(ThreadMetadata("team" -> "b")))
    assertTrue(ThreadMetadata.fromJson(ujson.Arr(1)).isLeft)
  }
}
