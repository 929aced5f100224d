package org.misazo.annotation

/** Marks a public type whose shape may still change between releases. */
final class Experimental extends scala.annotation.StaticAnnotation
