package org.misazo.agent.harness

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.{ Agent, AgentStatus }
import org.misazo.agent.graph.{ ClaimPolicy, GraphRuntime, InMemoryCheckpointer, ThreadId, WatchPolicy }
import org.misazo.agent.graph.middleware.PermissionRule
import org.misazo.agent.graph.tool.Operation
import org.misazo.llmconnect.LLMClient
import org.misazo.llmconnect.model._
import org.misazo.stubs.{ StandInModel, StandInSandbox }
import org.misazo.types.Result

import java.nio.file.Files
import java.time.Clock
import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/** The harness's jobs, each through an agent on the stand-in model. */
class HarnessTest {
  import HarnessTest._

  @Test def fileToolsWriteEditDeleteAndFindOverEachWritableBackend(): Unit = {
    val disk  = Files.createTempDirectory("host")
    // The host backend needs its own lock directory next to the files' root, and it must be
    // closed, which the `finally` below does.
    val host  = ok(HostFileBackend.open(disk, Files.createTempDirectory("locks")))
    val store = ok(StoreFileBackend(InMemoryLongTermStore()))
    try
      // Each backend is paired with whether its files should still be visible from another thread.
      for ((backend, outlivesThread) <- Vector(StateFileBackend() -> false, host -> true, store -> true)) {
        val a = agent(HarnessProfile(backend = backend))
        answer(a, "t1", write("/src/a.txt", "alpha\nbeta\ngamma"), write("/src/b.md", "notes"), write("/src/deep/c.txt", "beta too"))
        // Only one "beta" in a.txt is replaced; the "beta" in c.txt lies in another file.
        val changed = answer(a, "t1", call("edit_file", "path" -> "/src/a.txt", "old_string" -> "beta", "new_string" -> "BETA"), call("delete", "path" -> "/src/b.md"))
        assertEquals("Edited /src/a.txt: 1 replacement\nDeleted /src/b.md", changed)
        val found = answer(a, "t1", call("read_file", "path" -> "/src/a.txt", "offset" -> 2, "limit" -> 1), call("ls", "path" -> "/src"),
          call("glob", "pattern" -> "**/*.txt", "path" -> "/src"), call("grep", "pattern" -> "^beta"))
        assertEquals(Vector("     2\tBETA", "(lines 2-2 of 3; continue with offset=3)", "/src/a.txt (16 bytes)", "/src/deep/",
          "/src/a.txt", "/src/deep/c.txt", "/src/deep/c.txt:1: beta too"), found.linesIterator.toVector, s"$backend")
        // Files in state belong to their thread; files on disk and in a long-term store outlive it.
        assertEquals(outlivesThread, answer(a, "t2", call("read_file", "path" -> "/src/a.txt")).contains("BETA"), s"$backend")
      }
    finally host.close()
    // The host backend wrote through to the real directory, so the edit persists after `close`.
    assertEquals("alpha\nBETA\ngamma", Files.readString(disk.resolve("src/a.txt")))
    assertFalse(Files.exists(disk.resolve("src/b.md")))
  }

  @Test def staticFilesAreReadableAndRefuseEveryChange(): Unit = {
    val a   = agent(HarnessProfile(backend = static("/docs/guide.md" -> "Use tabs.\nNever spaces.")))
    // One grep, restricted by `include` to .md files, then three attempts to change the static
    // file.
    val out = answer(a, "t", call("grep", "pattern" -> "spaces", "include" -> "*.md"), write("/docs/guide.md", "x"),
      call("edit_file", "path" -> "/docs/guide.md", "old_string" -> "tabs", "new_string" -> "x"), call("delete", "path" -> "/docs/guide.md"))
    val lines = out.linesIterator.toVector
    // The first line is the grep hit with its line number. Each later line is a JSON error, from
    // which the verb after "cannot " is taken.
    assertEquals(Vector("/docs/guide.md:2: Never spaces.", "write", "edit", "delete"), lines.head +: lines.tail.map { l =>
      val error = ujson.read(l)("error").str
      assertTrue(error.endsWith("/docs/guide.md: is read-only: the application's files cannot be changed"), error)
      error.stripPrefix("cannot ").takeWhile(_ != ' ')
    })
    // Reads still work, and the content is unchanged by the refused edit.
    assertEquals("     1\tUse tabs.\n     2\tNever spaces.", answer(a, "t", call("read_file", "path" -> "/docs/guide.md")))
  }

  @Test def compositeRoutesEachPathToTheBackendMountedAboveIt(): Unit = {
    val store = InMemoryLongTermStore()
    // Paths under /docs go to the static backend and paths under /memories go to the store; every
    // other path goes to the state backend.
    val files = ok(CompositeBackend(StateFileBackend(), p("/docs") -> static("/guide.md" -> "Use tabs."), p("/memories") -> ok(StoreFileBackend(store))))
    val a     = agent(HarnessProfile(backend = files))
    // "/work/w.txt" falls under no mount, so it lands in the state backend.
    val wrote = answer(a, "t", write("/memories/n.txt", "remember"), write("/docs/x.md", "no"), write("/work/w.txt", "draft"))
    assertTrue(wrote.contains("cannot write /docs/x.md: is read-only"), wrote)
    // `ls` with no path lists the root, where the mounts and the state directory appear side by
    // side, and grep searches across all three backends.
    val seen = answer(a, "t", call("ls"), call("read_file", "path" -> "/docs/guide.md"), call("grep", "pattern" -> "remember|draft"))
    assertEquals(Vector("/docs/", "/memories/", "/work/", "     1\tUse tabs.", "/memories/n.txt:1: remember", "/work/w.txt:1: draft"), seen.linesIterator.toVector)
    // The mounted store holds the file at its own root, where a backend over it alone finds it.
    assertEquals("     1\tremember", answer(agent(HarnessProfile(backend = ok(StoreFileBackend(store)))), "u", call("read_file", "path" -> "/n.txt")))
  }

  @Test def executeRunsCommandsInTheSandboxWithinItsTimeoutAndOutputCap(): Unit = {
    // Creates a "sub" folder inside the sandbox root and keeps the root itself.
    val root = Files.createDirectories(Files.createTempDirectory("sandbox").resolve("sub")).getParent
    Files.writeString(root.resolve("sub/in.txt"), "from disk")
    val a = agent(HarnessProfile(sandbox = Some(SandboxBackend(new StandInSandbox(root), maxOutputBytes = 64))))
    // `workdir` "/sub" maps onto that folder. `cat` prints the file, then fails on "missing", so
    // both streams appear with exit code 1.
    assertEquals("exit code: 1\nstdout:\nfrom disk\nstderr:\ncat: missing: No such file or directory\n",
      answer(a, "t", call("execute", "command" -> "cat in.txt missing", "workdir" -> "/sub")))
    // 100000 zero-padded digits are cut to the 64-byte cap and a note is appended; the empty
    // stderr is shown as "(empty)".
    assertEquals(s"exit code: 0\nstdout:\n${"0" * 64}\nstderr:\n(empty)\n(output cut: each stream is kept to 64 bytes)",
      answer(a, "t", call("execute", "command" -> "printf %0100000d 0")))
    val started = System.nanoTime()
    // A 1-second timeout ends the 30-second sleep with exit code 124.
    assertTrue(answer(a, "t", call("execute", "command" -> "sleep 30", "timeout_seconds" -> 1)).startsWith("exit code: 124"))
    // The wall-clock check proves the command was actually stopped rather than left to finish.
    assertTrue(System.nanoTime() - started < 20.seconds.toNanos)
  }

  @Test def todoPlanIsKeptByItsToolAndShownInLaterPrompts(): Unit = {
    val model = new Recording
    val a     = agent(HarnessProfile(todos = Some(TodoConfig())), model)
    def todo(fields: (String, ujson.Value)*) = ujson.Obj.from(fields)
    // The first plan carries no ids; the output below shows them numbered 1 and 2 in order.
    answer(a, "t", call("write_todos", "todos" -> ujson.Arr(todo("content" -> "draft", "status" -> "in_progress"), todo("content" -> "review", "status" -> "pending"))))
    // Naming id "1" updates that item; a separate update marks it done.
    val marked = answer(a, "t", call("write_todos", "todos" -> ujson.Arr(todo("id" -> "1", "content" -> "draft", "status" -> "done"), todo("content" -> "review", "status" -> "in_progress"))))
    assertEquals("Plan updated:\n- [done] (1) draft\n- [in_progress] (2) review", marked)
    // A plain message with no tool call, so the plan seen in its prompt comes from the thread's
    // state.
    answer(a, "t", "What is left?")
    assertTrue(system(model).endsWith("Current plan:\n- [done] (1) draft\n- [in_progress] (2) review"), system(model))
  }

  @Test def skillsUnderTheConfiguredFoldersAreListedToTheModel(): Unit = {
    def skill(name: String, description: String) = s"---\nname: $name\ndescription: $description\n---\nThe steps."
    val files = static(
      "/skills/pdf-tools/SKILL.md" -> skill("pdf-tools", "Old PDF notes"),
      "/skills/csv/SKILL.md"       -> skill("csv", "Read CSV files"),
      "/skills/broken/SKILL.md"    -> skill("misnamed", "Its name is not its folder's"),
      "/team/pdf-tools/SKILL.md"   -> skill("pdf-tools", "Fill PDF forms"),
      "/other/zip/SKILL.md"        -> skill("zip", "Not in a source")
    )
    val model = new Recording
    // Only /skills and /team are sources, so /other/zip is never listed.
    answer(agent(HarnessProfile(backend = files, skills = Some(SkillsConfig(Vector(p("/skills"), p("/team"))))), model), "t", "hi")
    // The later source's skill of a name replaces the earlier one's; a malformed one is left out.
    assertTrue(system(model).endsWith(s"${SkillsMiddleware.Guide}\n- csv: Read CSV files (/skills/csv/SKILL.md)\n- pdf-tools: Fill PDF forms (/team/pdf-tools/SKILL.md)"), system(model))
  }

  @Test def instructionFilesArePutInThePromptUnderTheirPaths(): Unit = {
    val model = new Recording
    val files = static("/AGENTS.md" -> "Answer in French.", "/team/RULES.md" -> "No force pushes.")
    // "/missing.md" does not exist and is skipped. The others keep their listed order, separated
    // by a blank line.
    answer(agent(HarnessProfile(backend = files, instructions = Some(InstructionsConfig(Vector(p("/AGENTS.md"), p("/missing.md"), p("/team/RULES.md"))))), model), "t", "hi")
    assertTrue(system(model).endsWith("Instructions from /AGENTS.md:\nAnswer in French.\n\nInstructions from /team/RULES.md:\nNo force pushes."), system(model))
  }

  @Test def summarizationFoldsOlderMessagesOnceItsTriggerIsReached(): Unit = {
    val summarizer = new Recording
    // Runs once with the default compressor and once with one that summarizes through its own
    // model.
    for (compressor <- Vector(None, Some(SummaryCompressor.model(summarizer)))) {
      val model = new Recording
      // The trigger is 4 messages, and the newest 2 stay unfolded.
      val a     = agent(HarnessProfile(summarization = Some(SummarizationConfig(SummaryTrigger.Messages(4), keepRecent = 2).withCompressor(compressor))), model)
      Vector("the code word is alpha", "second", "third").foreach(answer(a, "t", _))
      val requests = model.calls.asScala.toVector.map(_._1.messages.toVector)
      // A summary is recognized by its content starting with the summary header.
      def summaries(r: Vector[Message]) = r.map(_.content).filter(_.startsWith(SummarizationMiddleware.SummaryHeader))
      // Four messages with the system prompt do not fire the trigger; six do, and all but the newest two are folded.
      assertEquals(Vector(0, 0, 1), requests.map(summaries(_).size))
      // `drop(2)` skips the system prompt and the summary; what remains are the two kept recent
      // messages.
      assertEquals(Vector("second", "third"), requests.last.drop(2).map(_.content))
      // In both modes the summary still carries the first message's content.
      assertTrue(summaries(requests.last).head.contains("the code word is alpha"), s"$compressor")
    }
    // The model compressor summarized through its own model.
    assertEquals(1, summarizer.calls.size)
    // The summarizer is sent the folded messages as "role: content" lines.
    assertTrue(summarizer.calls.peek()._1.messages.exists(_.content.contains("user: the code word is alpha")))
  }

  @Test def aLargeToolResultIsOffloadedAndReadBackThroughTheFileTools(): Unit = {
    val model = new Recording
    // 400 rows of about 19 characters each, roughly 7600 characters in all, far beyond the
    // 1000-token threshold.
    val big   = (1 to 400).map(i => f"row $i%03d ${"x" * 10}").mkString("\n")
    val a     = agent(HarnessProfile(backend = static("/big.txt" -> big), offload = Some(OffloadConfig(thresholdTokens = 1000))), model)
    val preview = answer(a, "t", call("read_file", "path" -> "/big.txt"))
    // Every tool message in the last request stays under 4000 characters, so the big result
    // reached the model only as a preview.
    assertTrue(model.calls.asScala.last._1.messages.collect { case t: ToolMessage => t.content.length }.forall(_ < 4000))
    // Takes the offload path from the preview, failing with the preview text if it has none.
    val path = "at (/large_tool_results/[^:\\s]+):".r.findFirstMatchIn(preview).fold(fail(preview))(_.group(1))
    assertEquals("   300\t   300\trow 300 xxxxxxxxxx\n(lines 300-300 of 400; continue with offset=301)", answer(a, "t", call("read_file", "path" -> path, "offset" -> 300, "limit" -> 1)))
    // Writing to the offloaded path gives an error.
    assertTrue(answer(a, "t", write(path, "x")).contains("error"))
  }

  @Test def permissionRulesOfTheProfileAllowDenyOrAskPerResource(): Unit = {
    val rules = Vector(PermissionRule.deny(Operation.Write, "/secret/**"), PermissionRule.ask(Operation.Delete, "**"),
      PermissionRule.allow(Operation.Write, "**"), PermissionRule.allow(Operation.Read, "**"))
    val a = agent(HarnessProfile(permissions = rules))
    // The first write hits the deny rule and the second the allow rule, so the answer starts with
    // the denial and ends with the creation.
    val out = answer(a, "t", write("/secret/k.txt", "x"), write("/open/k.txt", "x"))
    assertTrue(out.startsWith("""{"error":"Denied""") && out.endsWith("Created /open/k.txt (1 bytes)"), out)
    // `say` is used instead of `answer` because a delete matches the ask rule and the run suspends
    // instead of completing.
    say(a, "t", call("delete", "path" -> "/open/k.txt")) match {
      case s: AgentStatus.Suspended => assertEquals(Vector("delete"), s.approvals.map(_._2.toolName))
      case other                    => fail(s"expected an approval, got $other")
    }
  }

  @Test def toolSelectionAndPromptModeShapeWhatTheModelIsShown(): Unit = {
    // Returns the tool names offered on the last model call and that call's system text.
    def shown(profile: HarnessProfile): (Vector[String], String) = {
      val model = new Recording
      answer(agent(profile, model), "t", "hi")
      (model.calls.asScala.last._2.tools.map(_.name).toVector, system(model))
    }
    val (only, onlyPrompt) = shown(HarnessProfile(tools = ToolSelection.Only(Set("read_file", "grep"))))
    assertEquals(Vector("read_file", "grep"), only)
    // The prompt guidance shrinks to the selected tools: it mentions grep but not write_file.
    assertTrue(onlyPrompt.contains("Use grep to find files.") && !onlyPrompt.contains("write_file"), onlyPrompt)
    // `Except` keeps the remaining five tools in this order, and `Replace` makes the given text
    // the whole system prompt.
    assertEquals((Vector("ls", "read_file", "edit_file", "glob", "grep"), "Only this."),
      shown(HarnessProfile(tools = ToolSelection.Except(Set("delete", "write_file")), systemPrompt = PromptMode.Replace("Only this."))))
    val (_, suffixed) = shown(HarnessProfile(systemPrompt = PromptMode.Suffix("Be brief.")))
    // `Suffix` appends to the default prompt after a blank line.
    assertTrue(suffixed.startsWith("You are an agent") && suffixed.endsWith("\n\nBe brief."), suffixed)
  }
}

object HarnessTest {

  /**
   * Unwraps a `Result`, failing the test with the formatted error instead of throwing.
   */
  def ok[A](r: Result[A]): A = r.fold(e => fail(e.formatted), identity)

  def p(s: String): VPath = ok(VPath(s))

  /**
   * Builds a static backend, validating every path through `p`.
   */
  def static(files: (String, String)*): StaticFileBackend = ok(StaticFileBackend(files.map((k, v) => p(k) -> v).toMap))

  /** A line the stand-in model turns into a call of `tool`. */
  def call(tool: String, args: (String, ujson.Value)*): String = s"call $tool ${ujson.Obj.from(args).render()}"

  def write(path: String, content: String): String = call("write_file", "path" -> path, "content" -> content)

  /** Keeps every conversation the model was sent, with its options. */
  final class Recording(inner: LLMClient = new StandInModel()) extends LLMClient {
    val calls = new ConcurrentLinkedQueue[(Conversation, CompletionOptions)]
    /**
     * The conversation is recorded before delegating, so a call that then fails is still kept.
     */
    def complete(c: Conversation, o: CompletionOptions): Result[Completion] = { calls.add(c -> o); inner.complete(c, o) }
    def streamComplete(c: Conversation, o: CompletionOptions, f: StreamedChunk => Unit): Result[Completion] = { calls.add(c -> o); inner.streamComplete(c, o, f) }
    def getContextWindow(): Int     = inner.getContextWindow()
    def getReserveCompletion(): Int = inner.getReserveCompletion()
  }

  /** The system text of the newest conversation `model` was sent. */
  def system(model: Recording): String = model.calls.asScala.last._1.messages.collect { case s: SystemMessage => s.content }.mkString("\n\n")

  def runtime(): GraphRuntime =
    // Each call builds a fresh in-memory checkpointer, so agents built from separate `runtime()`
    // calls share no saved threads.
    new GraphRuntime(new InMemoryCheckpointer(), Clock.systemUTC(), ok(ClaimPolicy.of(30.seconds, 10.seconds, None)), ok(WatchPolicy.of(false, 1.second)))

  def agent(profile: HarnessProfile, model: LLMClient = new StandInModel()): Agent =
    ok(Agent.builder("harness", model).withRuntime(runtime()).withHarness(profile).build)

  /**
   * Joins the lines into one user message, starts the thread, waits for the run, and unwraps both
   * the start and the run's result.
   */
  def say(agent: Agent, thread: String, lines: String*): AgentStatus = ok(ok(agent.start(ThreadId(thread), lines.mkString("\n"))).await).status

  /**
   * Fails unless the run completed with an answer.
   */
  def answer(agent: Agent, thread: String, lines: String*): String = say(agent, thread, lines*) match {
    case AgentStatus.Completed(text) => text
    case other                       => fail(s"expected an answer, got $other")
  }
}
