package org.misazo.agent.harness

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.Agent
import org.misazo.agent.graph.ThreadId
import org.misazo.agent.graph.tool.LockKey
import org.misazo.stubs.{ StandInModel, StandInSandbox }

import java.nio.file.Files

/** The rules the harness's jobs rest on: paths, locks, refusals and size bounds. */
class HarnessRulesTest {
  import HarnessTest._

  @Test def pathsAreAbsoluteNormalisedAndNeverEscape(): Unit = {
    for (bad <- Vector("", "a/b", "/a/../b", "/a/./b", "/a//b", "/a\\b", "/a\u0001b", "/" + "x" * 256, "/a" * 600))
      assertTrue(VPath(bad).isLeft, bad)
    assertEquals(Right("/a/b"), VPath("/a/b/").map(_.value))
    assertFalse(p("/ab").isWithin(p("/a")))
    assertEquals(Some("b/c"), p("/a/b/c").relativeTo(p("/a")))
    assertEquals(Some(p("/m/b")), p("/a/b").rebase(p("/a"), p("/m")))
    assertTrue((VPath.root / "x/y").isLeft)
  }

  @Test def eachBackendLocksBeneathTheLockRootAtItsOwnGrain(): Unit = {
    val (state, scratch, store) = (StateFileBackend(), StateFileBackend(keyId = "scratch"), ok(StoreFileBackend(InMemoryLongTermStore())))
    val composite               = ok(CompositeBackend(state, p("/mem") -> store))
    def lock(b: FileBackend, path: String): LockKey = { val keys = b.locks(p(path)); assertEquals(1, keys.size); keys.head }
    // A state tree is one map with shared totals, so all its writes conflict; two trees never do.
    assertEquals(lock(state, "/a"), lock(state, "/b/c"))
    assertFalse(lock(state, "/a").conflictsWith(lock(scratch, "/a")))
    // A store locks per file, and a file conflicts with what would lie beneath it.
    assertFalse(lock(store, "/a").conflictsWith(lock(store, "/b")))
    assertTrue(lock(store, "/a").conflictsWith(lock(store, "/a/b")))
    // A composite takes the lock of the mounted backend at the rebased path.
    assertEquals(lock(store, "/x"), lock(composite, "/mem/x"))
    assertEquals(lock(state, "/x"), lock(composite, "/x"))
    assertTrue(Vector(state, scratch, store, composite, static("/a" -> "x")).forall(_.locks(p("/q")).forall(FileBackend.withinLockRoot)))
  }

  @Test def aHostRootIsHeldByOneBackendAndNoLinkLeadsOutOfIt(): Unit = {
    val base    = Files.createTempDirectory("base")
    val root    = Files.createDirectories(base.resolve("root/inner")).getParent
    val locks   = Files.createTempDirectory("locks")
    val outside = Files.writeString(Files.createTempDirectory("outside").resolve("secret.txt"), "secret")
    Files.createSymbolicLink(root.resolve("link.txt"), outside)
    val host = ok(HostFileBackend.open(root, locks))
    try {
      val conflicts = Vector(root, root.resolve("inner"), base).map(HostFileBackend.open(_, locks) match {
        case Left(e: HostRootInUse) => e.conflict
        case other                  => fail(s"expected the root to be in use, got $other")
      })
      assertEquals(Vector(HostRootInUse.Conflict.SameRoot, HostRootInUse.Conflict.WithinOpenRoot, HostRootInUse.Conflict.ContainsOpenRoot), conflicts)
      val out = answer(agent(HarnessProfile(backend = host)), "t", call("read_file", "path" -> "/link.txt"), write("/link.txt", "x"))
      assertEquals(2, out.linesIterator.count(_.contains("symbolic link, which is refused")), out)
    } finally host.close()
    assertEquals("secret", Files.readString(outside))
    ok(HostFileBackend.open(root, locks)).close()
  }

  @Test def sizeBoundsRefuseWhatWouldOverfillABackend(): Unit = {
    val host = ok(HostFileBackend.open(Files.createTempDirectory("host"), Files.createTempDirectory("locks"), maxFileBytes = 100))
    // Each backend's expected answers to an oversized write and to a fourth file; a host bounds bytes, not files.
    val cases = Vector(
      StateFileBackend(maxBytes = 100, maxFiles = 2) -> Vector("larger than this thread's limit of 100 bytes", "there would be 3 files, over this thread's limit of 2"),
      ok(StoreFileBackend(InMemoryLongTermStore(StoreLimits(maxItemBytes = 100, maxItems = 2)))) -> Vector("larger than the store's item limit of 100 bytes", "the namespace would hold 3 items, over its limit of 2"),
      host -> Vector("larger than the limit of 100 bytes", "Created /d.txt (1 bytes)")
    )
    try
      for ((backend, expected) <- cases) {
        // One write a turn: a store locks per file, so writes of one message may race for its last slot.
        val a     = agent(HarnessProfile(backend = backend))
        val lines = Vector(write("/a.txt", "x" * 30), write("/b.txt", "y" * 200), write("/c.txt", "z"), write("/d.txt", "w"), write("/bin.txt", "a\u0000b")).map(answer(a, "t", _))
        val out   = lines.mkString("\n")
        assertEquals(Vector("Created /a.txt (30 bytes)", "Created /c.txt (1 bytes)"), Vector(lines(0), lines(2)), out)
        expected.zip(Vector(lines(1), lines(3))).foreach((fragment, line) => assertTrue(line.contains(fragment), s"$backend: $line"))
        assertTrue(lines(4).contains("is binary (it contains NUL)"), out)
      }
    finally host.close()
  }

  @Test def editAndReadRefuseWhatTheyCannotDoExactly(): Unit = {
    val a = agent(HarnessProfile())
    answer(a, "t", write("/f.txt", "x and x\nend"))
    val refused = answer(a, "t", call("edit_file", "path" -> "/f.txt", "old_string" -> "x", "new_string" -> "y"),
      call("edit_file", "path" -> "/f.txt", "old_string" -> "absent", "new_string" -> "y"), call("read_file", "path" -> "/f.txt", "offset" -> 5),
      call("read_file", "path" -> "f.txt"), call("delete", "path" -> "/"))
    assertEquals(Vector("cannot edit /f.txt: contains old_string more than once", "cannot edit /f.txt: does not contain old_string",
      "offset 5 is past the end of /f.txt, which has 2 lines", "path: 'f.txt' is not absolute", "cannot delete /: is a directory"),
      refused.linesIterator.toVector.map(l => ujson.read(l)("error").str.split(";").head))
    assertEquals("Edited /f.txt: 2 replacements", answer(a, "t", call("edit_file", "path" -> "/f.txt", "old_string" -> "x", "new_string" -> "y", "replace_all" -> true)))
    assertEquals("     1\ty and y\n     2\tend", answer(a, "t", call("read_file", "path" -> "/f.txt")))
  }

  @Test def sandboxRefusesLongCommandsAndRunnersReachingPastItsLocks(): Unit = {
    val root   = Files.createTempDirectory("sandbox")
    val runner = new StandInSandbox(root)
    val long   = answer(agent(HarnessProfile(sandbox = Some(SandboxBackend(runner)))), "t", call("execute", "command" -> ("echo " + "x" * SandboxBackend.MaxCommandBytes)))
    assertTrue(ujson.read(long)("error").str.endsWith(": the command is longer than 65536 bytes"), long.take(300))
    // A runner reaching past the backend's declared locks is a wiring fault: the run fails and the command never runs.
    val narrow = SandboxBackend.resolved(_ => Set(FileBackend.LockRoot / "narrow"))(_ => Right(runner))
    val failed = ok(agent(HarnessProfile(sandbox = Some(narrow))).start(ThreadId("t"), call("execute", "command" -> "touch ran"))).await
    assertTrue(failed.left.exists(_.message.contains("which the backend's declared locks do not cover")), s"$failed")
    assertFalse(Files.exists(root.resolve("ran")))
    assertThrows(classOf[IllegalArgumentException], () => SandboxBackend(runner, maxOutputBytes = SandboxBackend.MaxOutputBytes + 1))
  }

  @Test def assemblyReportsBadSelectionsPromptsAndLimits(): Unit = {
    def problems(profile: HarnessProfile): String =
      Agent.builder("harness", new StandInModel()).withRuntime(runtime()).withHarness(profile).build.fold(_.message, a => fail(s"built $a"))
    val selection = problems(HarnessProfile(tools = ToolSelection.Only(Set("execute", "nope"))))
    assertTrue(selection.contains("'execute' needs a sandbox") && selection.contains("'nope' is not a harness tool; the harness tools are ls, read_file"), selection)
    assertTrue(problems(HarnessProfile(systemPrompt = PromptMode.Replace(" "))).contains("a replacement prompt must not be blank"))
    // Every bad limit is reported at once.
    val limits = problems(HarnessProfile(todos = Some(TodoConfig(maxTodos = 0)), offload = Some(OffloadConfig(thresholdTokens = 10))))
    assertTrue(limits.contains("thresholdTokens must be at least 1000") && limits.contains("maxTodos must be at least 1"), limits)
  }

  @Test def compositeAndStaticBackendsRefuseBadLayoutsWhenBuilt(): Unit = {
    def refused[A](r: org.misazo.types.Result[A]): String = r.fold(_.message, b => fail(s"built $b"))
    assertTrue(refused(CompositeBackend(StateFileBackend(), VPath.root -> StateFileBackend())).contains("the root cannot be a mount"))
    assertTrue(refused(CompositeBackend(StateFileBackend(), p("/a") -> StateFileBackend(), p("/a") -> StateFileBackend())).contains("a mount is repeated: /a"))
    assertTrue(refused(StaticFileBackend(Map(p("/a") -> "1", p("/b") -> "2"), maxFiles = 1)).contains("holds 2 files, more than the limit of 1"))
    assertTrue(refused(StaticFileBackend(Map(p("/a") -> "12345"), maxBytes = 3)).contains("is larger than the limit of 3 bytes"))
    assertTrue(refused(StaticFileBackend(Map(p("/a") -> "1", p("/a/b") -> "2"))).contains("is both a file and a directory"))
  }
}
