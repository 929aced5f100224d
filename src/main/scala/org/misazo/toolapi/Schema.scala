package org.misazo.toolapi

/**
 * The JSON Schema of a value of `A`, as shown to a model.
 *
 * Strict mode gives the form a provider's strict mode wants: every object lists all its properties as required and
 * allows no others, and an optional property is made nullable instead, so the model writes `null` for it.
 */
trait SchemaDefinition[A] {

  /** What the value means, for the model. */
  def description: String

  /** The JSON Schema, in strict mode when `strict`. */
  def toJsonSchema(strict: Boolean): ujson.Value
}

/** Builders of the schemas of tool arguments and answers. */
object Schema {

  /** An object read as `A`, with no fields yet. */
  def `object`[A](description: String): ObjectSchema[A] = new ObjectSchema[A](description, Vector.empty)

  /** A string read as `A` (a `String`, or an enum named by its strings). */
  def string[A](description: String): StringSchema[A] = new StringSchema[A](description, None, None, Vector.empty)

  /** A whole number. */
  def integer(description: String): IntegerSchema = new IntegerSchema(description, None, None)

  /** `true` or `false`. */
  def boolean(description: String): BooleanSchema = new BooleanSchema(description)

  /** An array whose items follow `items`. */
  def array[A](description: String)(items: SchemaDefinition[A]): ArraySchema[A] =
    new ArraySchema[A](description, items, None, None)

  /** `schema`, or `null`. */
  def nullable[A](schema: SchemaDefinition[A]): NullableSchema[A] = new NullableSchema[A](schema)

  private[toolapi] def described(json: ujson.Obj, description: String): ujson.Obj = {
    if (description.nonEmpty) json("description") = description
    json
  }

  private[toolapi] def bound(json: ujson.Obj, key: String, value: Option[Int]): ujson.Obj = {
    value.foreach(v => json(key) = v)
    json
  }
}

/** An object schema; fields keep the order they were added in, and a field added again replaces the earlier one. */
final class ObjectSchema[A] private[toolapi] (val description: String, fields: Vector[(String, SchemaDefinition[?], Boolean)])
    extends SchemaDefinition[A] {

  /** This schema with a field the value must have. */
  def withRequiredField(name: String, schema: SchemaDefinition[?]): ObjectSchema[A] = field(name, schema, required = true)

  /** This schema with a field the value may leave out. */
  def withOptionalField(name: String, schema: SchemaDefinition[?]): ObjectSchema[A] = field(name, schema, required = false)

  private def field(name: String, schema: SchemaDefinition[?], required: Boolean): ObjectSchema[A] =
    new ObjectSchema[A](description, fields.filterNot(_._1 == name) :+ ((name, schema, required)))

  def toJsonSchema(strict: Boolean): ujson.Value = {
    val properties = fields.map { case (name, schema, required) =>
      val json = schema.toJsonSchema(strict)
      name -> (if (strict && !required) NullableSchema.orNull(json) else json)
    }
    val required = fields.filter(f => strict || f._3).map(f => ujson.Str(f._1))
    val json     = Schema.described(ujson.Obj("type" -> "object"), description)
    json("properties") = ujson.Obj.from(properties)
    json("required") = ujson.Arr.from(required)
    if (strict) json("additionalProperties") = false
    json
  }
}

/** A string schema, read as `A`. */
final class StringSchema[A] private[toolapi] (
  val description: String,
  minLength: Option[Int],
  maxLength: Option[Int],
  values: Seq[String]
) extends SchemaDefinition[A] {

  /** This schema with bounds on the length, in characters. */
  def withLengthConstraints(min: Option[Int], max: Option[Int]): StringSchema[A] =
    new StringSchema[A](description, min, max, values)

  /** This schema allowing only `values`. */
  def withEnum(values: Seq[String]): StringSchema[A] = new StringSchema[A](description, minLength, maxLength, values)

  def toJsonSchema(strict: Boolean): ujson.Value = {
    val json = Schema.described(ujson.Obj("type" -> "string"), description)
    Schema.bound(json, "minLength", minLength)
    Schema.bound(json, "maxLength", maxLength)
    if (values.nonEmpty) json("enum") = ujson.Arr.from(values.map(ujson.Str(_)))
    json
  }
}

object StringSchema {

  /** A plain string schema. */
  def apply(description: String): StringSchema[String] = Schema.string[String](description)
}

/** A whole-number schema. */
final class IntegerSchema private[toolapi] (val description: String, min: Option[Int], max: Option[Int])
    extends SchemaDefinition[Int] {

  /** This schema with inclusive bounds. */
  def withRange(min: Option[Int], max: Option[Int] = None): IntegerSchema = new IntegerSchema(description, min, max)

  def toJsonSchema(strict: Boolean): ujson.Value =
    Schema.bound(Schema.bound(Schema.described(ujson.Obj("type" -> "integer"), description), "minimum", min), "maximum", max)
}

/** A boolean schema. */
final class BooleanSchema private[toolapi] (val description: String) extends SchemaDefinition[Boolean] {
  def toJsonSchema(strict: Boolean): ujson.Value = Schema.described(ujson.Obj("type" -> "boolean"), description)
}

/** An array schema whose items follow `items`. */
final class ArraySchema[A] private[toolapi] (
  val description: String,
  items: SchemaDefinition[A],
  minItems: Option[Int],
  maxItems: Option[Int]
) extends SchemaDefinition[Vector[A]] {

  /** This schema with bounds on the number of items. */
  def withSizeConstraints(min: Option[Int] = None, max: Option[Int] = None): ArraySchema[A] =
    new ArraySchema[A](description, items, min, max)

  def toJsonSchema(strict: Boolean): ujson.Value = {
    val json = Schema.described(ujson.Obj("type" -> "array"), description)
    json("items") = items.toJsonSchema(strict)
    Schema.bound(Schema.bound(json, "minItems", minItems), "maxItems", maxItems)
  }
}

/** `inner`, or `null`, read as an `Option`. */
final class NullableSchema[A] private[toolapi] (inner: SchemaDefinition[A]) extends SchemaDefinition[Option[A]] {
  def description: String                       = inner.description
  def toJsonSchema(strict: Boolean): ujson.Value = NullableSchema.orNull(inner.toJsonSchema(strict))
}

object NullableSchema {

  /** A copy of `schema` that also admits `null`: `null` joins its type and its enum. */
  private[toolapi] def orNull(schema: ujson.Value): ujson.Value = {
    val json = ujson.copy(schema)
    json.objOpt.flatMap(_.get("type")) match {
      // A schema without a type is wrapped instead.
      case None => ujson.Obj("anyOf" -> ujson.Arr(json, ujson.Obj("type" -> "null")))
      case Some(kind) =>
        kind match {
          case ujson.Str(t)                                    => json("type") = ujson.Arr(t, "null")
          case ujson.Arr(ts) if !ts.contains(ujson.Str("null")) => ts += ujson.Str("null")
          case _                                               =>
        }
        json.obj.get("enum").foreach {
          case ujson.Arr(vs) if !vs.contains(ujson.Null) => vs += ujson.Null
          case _                                         =>
        }
        json
    }
  }
}
