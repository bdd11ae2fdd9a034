/*
 * A mutable pair of float coordinates that callers may change in place.
 */
package com.taltelor.app.model

class Point(var x: Float, var y: Float)
