/*
 * Checks JSON values against a subset of JSON Schema and lists the schema keywords outside that
 * subset. `validate` starts `check` at the root path `$`, and `check` recurses through `items`,
 * `properties` and `anyOf`, adding to the path at each step. Each error names the offending
 * value's path. `unsupported` walks the same schema shapes from `#` and builds JSON pointers
 * instead, so a keyword that `walk` accepts is one that `check` acts on. Both operations are pure
 * functions of their arguments, so they can be called in any order.
 */
package org.misazo.agent.graph.tool

import org.misazo.annotation.Experimental

import ujson.{ Arr, Bool, Null, Num, Obj, Str, Value }

/** Checks a JSON value against a JSON Schema: a tool call's arguments, or a typed agent's answer. */
@Experimental
trait ToolArgumentValidator {

  /** Every way `value` breaks `schema`, each starting with the JSON path of the offending value; empty when it conforms. */
  def validate(schema: Value, value: Value): Vector[String]

  /** The paths (JSON pointers) of the keywords of `schema` this validator cannot check. */
  def unsupported(schema: Value): Seq[String]
}

@Experimental
object ToolArgumentValidator {

  /**
   * The validator of the schemas the toolapi writes: `type` (a name or a list of names, so `["string", "null"]` is
   * nullable), `properties`, `required`, `additionalProperties`, `items`, `enum`, `minLength`/`maxLength` (in code
   * points), `minItems`/`maxItems`, `minimum`/`maximum` and `anyOf`. Annotations such as `description` are ignored;
   * any other keyword is reported by `unsupported`.
   */
  val default: ToolArgumentValidator = Subset

  private object Subset extends ToolArgumentValidator {

    private val Types       = Set("object", "array", "string", "integer", "number", "boolean", "null")
    private val Annotations = Set("description", "title", "default", "examples", "format", "$schema", "$comment")
    private val Identifier  = "[A-Za-z_][A-Za-z0-9_]*".r

    def validate(schema: Value, value: Value): Vector[String] = check(schema, value, "$")

    def unsupported(schema: Value): Seq[String] = walk(schema, "#")

    /**
     * A schema that is neither boolean nor object, such as a number, is accepted silently here;
     * `walk` reports it instead.
     */
    private def check(schema: Value, value: Value, path: String): Vector[String] = schema match {
      case Bool(true)  => Vector.empty
      case Bool(false) => Vector(s"$path: no value is allowed here")
      case Obj(kw)     =>
        // Entries of `type` that are not strings are dropped, so `["string", 5]` checks only
        // `string`. If nothing is left, no type check runs.
        val declared = kw.get("type").toVector.flatMap {
          case Str(t)    => Vector(t)
          case Arr(many) => many.toVector.collect { case Str(t) => t }
          case _         => Vector.empty
        }
        // A value of the wrong type is reported alone: the other keywords presume the type.
        if (declared.nonEmpty && !declared.exists(is(_, value)))
          Vector(s"$path: expected ${declared.mkString(" or ")}, got ${kind(value)}")
        else anyOf(kw, value, path) ++ enumerated(kw, value, path) ++ shaped(kw, value, path)
      case _ => Vector.empty
    }

    private def anyOf(kw: collection.Map[String, Value], value: Value, path: String): Vector[String] =
      kw.get("anyOf") match {
        case Some(Arr(branches)) if branches.nonEmpty =>
          val failures = branches.toVector.map(check(_, value, path))
          // One passing branch is enough. Otherwise the single error lists the first error of each
          // branch, with this path's prefix stripped, so errors at nested paths keep their full
          // path.
          if (failures.exists(_.isEmpty)) Vector.empty
          else Vector(s"$path: matches none of the allowed schemas (${failures.flatMap(_.headOption).map(_.stripPrefix(s"$path: ")).mkString("; ")})")
        case _ => Vector.empty
      }

    private def enumerated(kw: collection.Map[String, Value], value: Value, path: String): Vector[String] =
      kw.get("enum") match {
        // Comparison uses `same`, so `2.0` matches an enum of `[2]`. An `enum` that is not an
        // array is ignored.
        case Some(Arr(allowed)) if !allowed.exists(same(_, value)) =>
          Vector(s"$path: must be one of ${allowed.map(_.render()).mkString(", ")}, was ${value.render()}")
        case _ => Vector.empty
      }

    private def shaped(kw: collection.Map[String, Value], value: Value, path: String): Vector[String] = {
      // A bound that is not a number is ignored. Bounds are inclusive: with `maxLength` 3, "abcd"
      // gives "length 4 is above maxLength 3", but "abc" passes.
      def bound(name: String): Option[Double] = kw.get(name).collect { case Num(n) => n }
      def below(name: String, size: Double, what: String): Option[String] =
        bound(name).filter(size < _).map(b => s"$path: $what ${fmt(size)} is below $name ${fmt(b)}")
      def above(name: String, size: Double, what: String): Option[String] =
        bound(name).filter(size > _).map(b => s"$path: $what ${fmt(size)} is above $name ${fmt(b)}")

      value match {
        case Str(s) =>
          // Length is counted in code points, so a character outside the Basic Multilingual Plane
          // counts as 1 even though it is two UTF-16 chars.
          val length = s.codePointCount(0, s.length).toDouble
          (below("minLength", length, "length") ++ above("maxLength", length, "length")).toVector
        case Num(n) =>
          (below("minimum", n, "value") ++ above("maximum", n, "value")).toVector
        case Arr(items) =>
          val sized = (below("minItems", items.size, "size") ++ above("maxItems", items.size, "size")).toVector
          val each  = kw.get("items") match {
            // Only a single schema for every element is applied; any other form of `items` is
            // skipped.
            case Some(itemSchema @ (Obj(_) | Bool(_))) =>
              items.toVector.zipWithIndex.flatMap((item, i) => check(itemSchema, item, s"$path[$i]"))
            case _ => Vector.empty
          }
          sized ++ each
        case Obj(fields) =>
          // Without `properties`, every field is governed by `additionalProperties` alone.
          val properties = kw.get("properties").collect { case Obj(ps) => ps }.getOrElse(collection.Map.empty[String, Value])
          val missing    = kw.get("required").toVector.flatMap {
            case Arr(names) => names.toVector.collect { case Str(n) if !fields.contains(n) => s"$path: missing required property '$n'" }
            case _          => Vector.empty
          }
          val checked = fields.toVector.flatMap { (name, field) =>
            properties.get(name) match {
              case Some(fieldSchema) => check(fieldSchema, field, child(path, name))
              case None              =>
                // An absent or `true` value of `additionalProperties` lets unknown fields through
                // unchecked.
                kw.get("additionalProperties") match {
                  case Some(Bool(false))          => Vector(s"$path: unexpected property '$name'")
                  case Some(extra @ Obj(_))       => check(extra, field, child(path, name))
                  case _                          => Vector.empty
                }
            }
          }
          // Missing-property errors come first, then field errors in the value's own field order.
          missing ++ checked
        case _ => Vector.empty
      }
    }

    private def walk(schema: Value, at: String): Vector[String] = schema match {
      case Bool(_) => Vector.empty
      case Obj(kw) =>
        kw.toVector.flatMap { (keyword, v) =>
          // Each keyword is escaped as a JSON pointer token before it is appended.
          val here = s"$at/${pointer(keyword)}"
          (keyword, v) match {
            case ("properties", Obj(ps))                         => ps.toVector.flatMap((n, s) => walk(s, s"$here/${pointer(n)}"))
            case ("items" | "additionalProperties", Obj(_) | Bool(_)) => walk(v, here)
            case ("anyOf", Arr(bs)) if bs.nonEmpty               => bs.toVector.zipWithIndex.flatMap((b, i) => walk(b, s"$here/$i"))
            case ("type", Str(t)) if Types(t)                    => Vector.empty
            // A `type` list counts as supported only if it is non-empty and every entry is a known
            // type name.
            case ("type", Arr(ts)) if ts.nonEmpty && ts.forall { case Str(t) => Types(t); case _ => false } =>
              Vector.empty
            case ("required", Arr(ns)) if ns.forall(_.isInstanceOf[Str]) => Vector.empty
            case ("enum", Arr(_))                                => Vector.empty
            // Length and count bounds must be non-negative whole numbers, so `minLength: 1.5` is
            // reported.
            case ("minLength" | "maxLength" | "minItems" | "maxItems", Num(n)) if n >= 0 && n.isWhole => Vector.empty
            case ("minimum" | "maximum", Num(_))                 => Vector.empty
            case (annotation, _) if Annotations(annotation)      => Vector.empty
            case _                                               => Vector(here)
          }
        }
      // Any schema that is neither boolean nor object is reported at its own pointer.
      case _ => Vector(at)
    }

    private def is(name: String, value: Value): Boolean = (name, value) match {
      case ("object", Obj(_))   => true
      case ("array", Arr(_))    => true
      case ("string", Str(_))   => true
      // Any whole-valued number counts as an integer, so `3.0` passes `integer`.
      case ("integer", Num(n))  => n.isWhole
      case ("number", Num(_))   => true
      case ("boolean", Bool(_)) => true
      case ("null", Null)       => true
      case _                    => false
    }

    private def kind(value: Value): String = value match {
      case Obj(_)            => "object"
      case Arr(_)            => "array"
      case Str(_)            => "string"
      // Uses the same whole-number rule as `is`, so the reported type agrees with what `is`
      // checks.
      case Num(n) if n.isWhole => "integer"
      case Num(_)            => "number"
      case Bool(_)           => "boolean"
      case _                 => "null"
    }

    /** JSON equality, with numbers compared by value so that 1 and 1.0 are the same. */
    private def same(a: Value, b: Value): Boolean = (a, b) match {
      case (Num(x), Num(y)) => x == y
      case (Arr(xs), Arr(ys)) => xs.size == ys.size && xs.lazyZip(ys).forall(same)
      // Object equality ignores key order, and values are compared recursively with `same`.
      case (Obj(xs), Obj(ys)) => xs.keySet == ys.keySet && xs.forall((k, v) => same(v, ys(k)))
      case _                  => a == b
    }

    /**
     * Whole numbers below 1e15 in magnitude print without a decimal point, so `3.0` prints as `3`;
     * larger or fractional numbers keep the Double's own text.
     */
    private def fmt(n: Double): String = if (n.isWhole && math.abs(n) < 1e15) n.toLong.toString else n.toString

    private def child(path: String, name: String): String =
      // A name that is an identifier is appended as `.name`. Any other name is bracketed as a JSON
      // string, so a property `a b` under `$` becomes `$["a b"]`.
      if (Identifier.matches(name)) s"$path.$name" else s"$path[${Str(name).render()}]"

    /**
     * `~` must be escaped before `/`; otherwise the `~1` written for a slash would be escaped
     * again into `~01`.
     */
    private def pointer(token: String): String = token.replace("~", "~0").replace("/", "~1")
  }
}
