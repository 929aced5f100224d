/*
 * Tests the configuration loaders for the checkpointer, runtime, run queue, worker and harness.
 * Each loader is read from the shipped defaults, from those defaults with a few HOCON keys
 * overridden, and from bare sources that lack required keys. Failures must come back as a
 * ConfigurationError whose keys hold the path of the failing key or section, and whose message
 * gives the reason. Checkpointer backends are also opened, which includes resolving unknown kinds
 * and checking that values from settings are redacted in error messages.
 */
package org.misazo.config

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.misazo.agent.{ Agent, AgentStatus }
import org.misazo.agent.graph.{ ClaimPolicy, InMemoryCheckpointer, ThreadId, WatchPolicy }
import org.misazo.agent.graph.spi._
import org.misazo.agent.harness.{ HarnessProfile, PromptMode }
import org.misazo.agent.service.{ RunQueueSettings, WorkerSettings }
import org.misazo.error.ConfigurationError
import org.misazo.stubs.StandInModel
import org.misazo.types.Result
import pureconfig.ConfigSource

import scala.concurrent.duration._

class ConfigLoadersTest {

  /** The shipped defaults with `hocon` laid over them, as an application.conf would be. */
  private def over(hocon: String): ConfigSource = ConfigSource.string(hocon).withFallback(ConfigSource.default)

  /**
   * Unwraps a Right, or fails the test with the error's own message so the cause shows in the
   * report.
   */
  private def ok[A](result: Result[A]): A = result.fold(e => fail(e.message), identity)

  /** The message of a failed load, which must be a ConfigurationError naming `key`. */
  private def failure[A](result: Result[A], key: String): String = result match {
    // The key must appear exactly in the error's key list, not just somewhere in the message. The
    // message is returned so callers can also check its wording.
    case Left(ConfigurationError(message, keys)) => assertTrue(keys.contains(key), s"$keys in $message"); message
    // A successful load, or an error of any other type, fails the test.
    case other                                   => fail(s"expected a ConfigurationError, got $other")
  }

  @Test def checkpointerDefaultsOpenTheMemoryStoreWithItsOwnQueue(): Unit = {
    assertEquals("memory", ok(CheckpointerConfigLoader.settings()).kind)
    val store = ok(CheckpointerConfigLoader.open())
    // The store is closed in finally, so a failed assertion still releases it.
    try {
      assertEquals("memory", store.kind)
      store.checkpointer match {
        // assertSame checks identity: the checkpointer and the store must hand out the same queue
        // instance, not two equal ones.
        case memory: InMemoryCheckpointer => assertSame(memory.runQueue, ok(store.runQueue))
        case other                        => fail(s"expected the in-memory checkpointer, got $other")
      }
    } finally store.close()
    // The kind is trimmed and matched without case, so " MEMORY " reads as memory.
    assertEquals("memory", ok(CheckpointerConfigLoader.settings(over("llm4s.agent.checkpointer.kind = \" MEMORY \""))).kind)
  }

  @Test def runtimeDefaultsBuildAGraphRuntimeThatRunsAHarnessAgent(): Unit = {
    // With no source given, the shipped defaults apply: a 30 s ttl, 10 s, and no label.
    assertEquals(ClaimPolicy.of(30.seconds, 10.seconds, None), RuntimeConfigLoader.claimPolicy())
    assertEquals(WatchPolicy.of(true, 1.second), RuntimeConfigLoader.watchPolicy())
    // Overriding only the label leaves the other defaults in place, and the label comes back
    // wrapped in Some.
    assertEquals(Some("w1"), ok(RuntimeConfigLoader.claimPolicy(over("llm4s.agent.runtime.claims.label = w1"))).label)
    val store = ok(CheckpointerConfigLoader.open())
    try {
      val runtime = ok(RuntimeConfigLoader.runtime(store.checkpointer))
      assertEquals(30.seconds, runtime.claimTtl)
      val agent = ok(Agent.builder("assistant", new StandInModel()).withRuntime(runtime).withHarness(ok(HarnessConfigLoader.load())).build)
      // start and await each return a Result, hence the nested ok.
      val done  = ok(ok(agent.start(ThreadId("t-1"), "answer configured")).await)
      assertEquals(AgentStatus.Completed("configured"), done.status)
    } finally store.close()
  }

  @Test def queueAndWorkerDefaultsAreTheInCodeDefaults(): Unit = {
    // Loading from the shipped defaults must give exactly the defaults held in code, which keeps
    // the two in step.
    assertEquals(Right(RunQueueSettings.default), RunQueueConfigLoader.load())
    assertEquals(Right(WorkerSettings.default), WorkerConfigLoader.load())
    assertEquals(9, ok(RunQueueConfigLoader.load(over("llm4s.agent.queue.maxAttempts = 9"))).maxAttempts)
    // Disabling the sweep clears sweepEvery, but the sweep's retention settings are still read (3
    // here).
    val worker = ok(WorkerConfigLoader.load(over("llm4s.agent.worker.sweep { enabled = false, retention.maxCheckpoints = 3 }")))
    assertEquals(None, worker.sweepEvery)
    assertEquals(Some(3), worker.sweep.retention.maxCheckpoints)
  }

  @Test def harnessDefaultsAreTheProfileDefaultsAndEnablingGivesEachFeatureItsDefaults(): Unit = {
    val plain = HarnessProfile()
    // The backend is copied from the expected profile, so the equality covers only the other
    // profile fields.
    assertEquals(plain, ok(HarnessConfigLoader.load()).withBackend(plain.backend))
    val deep = HarnessProfile.deepAgents
    // Enabling these six features, each with no other settings, must give the deepAgents profile.
    val all  = """llm4s.agent.harness {
      todos.enabled = true, summarization.enabled = true, offload.enabled = true
      skills.enabled = true, instructions.enabled = true, subagents.generalPurpose.enabled = true }"""
    assertEquals(deep, ok(HarnessConfigLoader.load(over(all))).withBackend(deep.backend))
    val suffixed = ok(HarnessConfigLoader.load(over("llm4s.agent.harness { systemPrompt { mode = suffix, text = Be brief }, toolTimeout = 2m }")))
    assertEquals(PromptMode.Suffix("Be brief"), suffixed.systemPrompt)
    assertEquals(Some(2.minutes), suffixed.toolTimeout)
  }

  @Test def aMissingKeyOrSectionIsNamedByItsPath(): Unit = {
    // There is no fallback to the defaults here, so maxAttempts is truly absent and the error
    // names its full path.
    val noAttempts = ConfigSource.string("llm4s.agent.queue { ticketLifetime = 1h, lease { ttl = 30s, renewEvery = 10s } }")
    assertTrue(failure(RunQueueConfigLoader.load(noAttempts), "llm4s.agent.queue.maxAttempts").startsWith("Invalid llm4s.agent.queue.maxAttempts"))
    // An empty source lacks the whole section, so the error names the section rather than a key
    // inside it.
    assertTrue(failure(RuntimeConfigLoader.claimPolicy(ConfigSource.string("")), "llm4s.agent.runtime.claims").startsWith("Failed to read"))
    assertTrue(failure(WorkerConfigLoader.load(ConfigSource.string("")), "llm4s.agent.worker").startsWith("Failed to read"))
    // Only tools is given, so the missing systemPrompt section is what fails.
    failure(HarnessConfigLoader.load(ConfigSource.string("llm4s.agent.harness.tools { mode = all, names = [] }")), "llm4s.agent.harness.systemPrompt")
    // Replace mode with no text fails under systemPrompt.
    failure(HarnessConfigLoader.load(over("llm4s.agent.harness.systemPrompt.mode = replace")), "llm4s.agent.harness.systemPrompt")
    failure(CheckpointerConfigLoader.settings(ConfigSource.string("")), "llm4s.agent.checkpointer.kind")
  }

  @Test def aBadValueFailsUnderTheSectionThatJudgesIt(): Unit = {
    // A value that parses but breaks a rule is reported under the section that checks it. Here
    // that is the queue, not maxAttempts itself.
    val attempts = failure(RunQueueConfigLoader.load(over("llm4s.agent.queue.maxAttempts = 0")), "llm4s.agent.queue")
    assertTrue(attempts.contains("maxAttempts must be at least 1"), attempts)
    // A renewEvery of 1m is longer than the default 30s lease ttl, so the lease section fails.
    failure(RunQueueConfigLoader.load(over("llm4s.agent.queue.lease.renewEvery = 1m")), "llm4s.agent.queue.lease")
    // A duration that cannot be parsed is reported at the key itself, unlike the rule failures
    // around it.
    failure(RuntimeConfigLoader.claimPolicy(over("llm4s.agent.runtime.claims.ttl = soon")), "llm4s.agent.runtime.claims.ttl")
    failure(RuntimeConfigLoader.watchPolicy(over("llm4s.agent.runtime.watch.pollInterval = 0s")), "llm4s.agent.runtime.watch")
    assertTrue(failure(WorkerConfigLoader.load(over("llm4s.agent.worker.concurrency = 0")), "llm4s.agent.worker").contains("concurrency"))
    failure(WorkerConfigLoader.load(over("llm4s.agent.worker.sweep.batchSize = 0")), "llm4s.agent.worker.sweep")
    failure(HarnessConfigLoader.load(over("llm4s.agent.harness.tools.mode = some")), "llm4s.agent.harness.tools")
    failure(HarnessConfigLoader.load(over("llm4s.agent.harness.retention.maxCheckpoints = 0")), "llm4s.agent.harness.retention")
    // The report-size limit is judged by the harness section as a whole.
    failure(HarnessConfigLoader.load(over("llm4s.agent.harness.subagents.maxReportBytes = 10")), "llm4s.agent.harness")
    // A number where an object is expected fails at that key.
    failure(CheckpointerConfigLoader.settings(over("llm4s.agent.checkpointer { kind = memory, memory = 5 }")), "llm4s.agent.checkpointer.memory")
    // A kind that is only blanks fails, even though the key is present.
    failure(CheckpointerConfigLoader.settings(over("llm4s.agent.checkpointer.kind = \"  \"")), "llm4s.agent.checkpointer.kind")
  }

  @Test def anUnknownCheckpointerKindSaysWhatIsAvailable(): Unit = {
    val backends = CheckpointerBackends.discover()
    val kind     = "llm4s.agent.checkpointer.kind"
    val unknown  = failure(CheckpointerConfigLoader.open(over(s"$kind = cassandra"), backends), kind)
    // The unknown kind's message lists the discovered kinds, which here is only memory.
    assertTrue(unknown.contains("no checkpointer backend serves it (available: memory)"), unknown)
    val sqlite   = failure(CheckpointerConfigLoader.open(over(s"$kind = sqlite"), backends), kind)
    // A sqlite kind gets its own message, which must contain the given module name.
    assertTrue(sqlite.contains("llm4s-agent-checkpoint-sqlite"), sqlite)
  }

  @Test def aSecretSettingNeverReachesAnErrorMessage(): Unit = {
    // One backend echoes a setting in a returned error and the other in a thrown exception, so
    // both error paths are covered.
    val echoing = new CheckpointerBackend {
      val kind = "vault"
      def open(s: CheckpointerSettings): Result[CheckpointStore] =
        Left(ConfigurationError(s"login refused for ${s.extras("password")}", Nil))
    }
    val throwing = new CheckpointerBackend {
      val kind = "gate"
      def open(s: CheckpointerSettings): Result[CheckpointStore] = throw new IllegalStateException(s"cannot reach ${s.extras("url")}")
    }
    val backends = CheckpointerBackends.of(echoing, throwing)
    val secrets  = """vault { password = hunter2 }, gate { url = "db://h/x?token=abc123" }"""
    // The returned error is keyed at the backend's own section. The thrown one is keyed at kind.
    for ((kind, key) <- Seq("vault" -> "llm4s.agent.checkpointer.vault", "gate" -> "llm4s.agent.checkpointer.kind")) {
      val message = failure(CheckpointerConfigLoader.open(over(s"llm4s.agent.checkpointer { kind = $kind, $secrets }"), backends), key)
      // Neither planted value may appear in the message; both must be replaced by the redaction
      // marker.
      assertFalse(message.contains("hunter2") || message.contains("abc123"), message)
      assertTrue(message.contains("<redacted>"), message)
    }
  }
}
