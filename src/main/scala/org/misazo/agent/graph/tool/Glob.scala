package org.misazo.agent.graph.tool

import scala.annotation.tailrec
import scala.collection.immutable.Queue

import org.misazo.annotation.Experimental

/**
 * A glob pattern that grants access to some set of string targets — resource paths, domain names, command names — and
 * can say, for two patterns, whether their grants overlap, whether one grant covers the other, and whether a concrete
 * target falls under it. The dialect has **no character ranges**, only the wildcards below. Every question is a query
 * over the NFA, compiled once from the pattern on first use.
 *
 * Supported wildcards:
 *   - `*`: anything except `/`
 *   - `**`: anything including `/`
 *   - `**\/`: zero-or-more interim paths
 *   - `?`: exactly one non-`/`
 *   - anything else matches literally
 */
@Experimental
final class Glob private (val pattern: String) {

  /** An NFA simulation is linear in the target, so there is no input for the pattern to blow up into exponential
   *  backtracking. */
  private lazy val nfa: Glob.Nfa = Glob.Nfa.of(pattern)

  /** Does this glob grant `target`? Simulates the NFA over the target's characters. */
  def matches(target: String): Boolean = {
    val end = target.foldLeft(nfa.closure(Set(nfa.start)))((states, c) => nfa.step(states, c))
    end.contains(nfa.accept)
  }

  /** Could one target be granted by both? Symmetric; holds on identical globs. */
  def overlaps(other: Glob): Boolean = Glob.search(this, other)(_ && _)

  /** Does `this` grant every target `other` does? Reflexive; not symmetric. */
  def covers(other: Glob): Boolean = !Glob.search(other, this)((inOther, inThis) => inOther && !inThis)

  override def equals(other: Any): Boolean = other match {
    case g: Glob => g.pattern == pattern
    case _       => false
  }

  override def hashCode: Int = pattern.hashCode

  override def toString: String = s"Glob($pattern)"
}

object Glob {

  /** Builds a `Glob` from its pattern. */
  def apply(pattern: String): Glob = new Glob(pattern)

  /** What one consuming edge consumes. */
  private enum Cls {

    /** One exact character. */
    case Lit(c: Char)

    /** Anything but the separator. */
    case NonSlash

    /** Anything, separator included. */
    case AnyChar

    def accepts(c: Char): Boolean = this match {
      case Lit(l)   => l == c
      case NonSlash => c != '/'
      case AnyChar  => true
    }
  }

  /** The pattern as an NFA: states are numbered from `0`; an edge consumes one character, an `eps` pair moves
   *  without consuming anything. */
  private case class Nfa(start: Int, accept: Int, edges: Vector[(Int, Cls, Int)], eps: Vector[(Int, Int)]) {
    private val epsFrom  = eps.groupMap(_._1)(_._2)
    private val edgesFrom = edges.groupBy(_._1)

    /** Every state reachable from `states` without consuming anything. */
    def closure(states: Set[Int]): Set[Int] = {
      @tailrec
      def grow(found: Set[Int], frontier: List[Int]): Set[Int] = frontier match {
        case Nil =>
          found
        case s :: rest =>
          val next = epsFrom.getOrElse(s, Vector.empty).filterNot(found)
          grow(found ++ next, next.toList ++ rest)
      }
      grow(states, states.toList)
    }

    /** The states reachable from `states` by consuming `c`. */
    def step(states: Set[Int], c: Char): Set[Int] =
      closure(
        states.flatMap(s =>
          edgesFrom
            .getOrElse(s, Vector.empty)
            .collect { case (_, k, t) if k.accepts(c) => t }
        )
      )

    /** The exact characters any edge consumes. */
    def literals: Set[Char] = edges.collect { case (_, Cls.Lit(c), _) => c }.toSet
  }

  private object Nfa {

    /** Compiles a pattern to its NFA, one pattern element at a time. */
    def of(pattern: String): Nfa = {
      val n = pattern.length

      /** Does index `i` begin a path segment? */
      def segmentStart(i: Int): Boolean =
        i == 0 || pattern.charAt(i - 1) == '/'

      @tailrec
      def build(i: Int, at: Int, next: Int, edges: Vector[(Int, Cls, Int)], eps: Vector[(Int, Int)]): Nfa =
        if (i >= n) Nfa(0, at, edges, eps)
        else if (pattern.startsWith("/**", i) && i + 3 == n) {
          // a trailing `/**` matches the directory it names and everything below it.
          val below = next
          val end = next + 1
          build(n, end, next + 2, edges :+ (at, Cls.Lit('/'), below) :+ (below, Cls.AnyChar, below), eps :+ (at, end) :+ (below, end))
        } else if (pattern.startsWith("**/", i) && segmentStart(i)) {
          // zero or more whole segments: the loop is only left through a `/`.
          val any = next
          val end = next + 1
          build(i + 3, end, next + 2, edges :+ (any, Cls.AnyChar, any) :+ (any, Cls.Lit('/'), end), eps :+ (at, end) :+ (at, any))
        } else if (pattern.startsWith("**", i)) {
          build(i + 2, next, next + 1, edges :+ (at, Cls.AnyChar, at), eps :+ (at, next))
        } else {
          pattern.charAt(i) match {
            case '*' => build(i + 1, next, next + 1, edges :+ (at, Cls.NonSlash, at), eps :+ (at, next))
            case '?' => build(i + 1, next, next + 1, edges :+ (at, Cls.NonSlash, next), eps)
            case c   => build(i + 1, next, next + 1, edges :+ (at, Cls.Lit(c), next), eps)
          }
        }

      build(0, 0, 1, Vector.empty, Vector.empty)
    }
  }

  /** A pair of state subsets, one per NFA, reached by the same input. */
  private type Meet = (Set[Int], Set[Int])

  /** Breadth-first search over the product of two NFAs' determinizations, on an alphabet of every literal either
   *  uses, `/`, and one further character, for a product state on which `found` holds given whether `a` and `b`
   *  accept there. Product states where `a` has no live state are dropped. */
  private def search(a: Glob, b: Glob)(found: (Boolean, Boolean) => Boolean): Boolean = {
    val named    = a.nfa.literals ++ b.nfa.literals + '/'
    val other    = Iterator.from('a'.toInt).map(_.toChar).find(!named(_)).getOrElse('\u0000')
    val alphabet = (named + other).toVector

    val start = (a.nfa.closure(Set(a.nfa.start)), b.nfa.closure(Set(b.nfa.start)))

    @tailrec
    def explore(seen: Set[Meet], frontier: Queue[Meet]): Boolean =
      frontier.dequeueOption match {
        case None =>
          false
        case Some(((sa, sb), rest)) =>
          if (found(sa.contains(a.nfa.accept), sb.contains(b.nfa.accept))) true
          else {
            val next =
              alphabet
                .map(c => (a.nfa.step(sa, c), b.nfa.step(sb, c)))
                .filter { case (sta, _) => sta.nonEmpty }
                .filterNot(seen)
                .distinct
            explore(seen ++ next, rest.enqueueAll(next))
          }
      }

    explore(Set(start), Queue(start))
  }
}
