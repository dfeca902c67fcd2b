/*
 * A mutable pair of float coordinates.
 */
package com.zalratec.laputa.util;

/** A 2-D vector. */
public class Vector {
	public float x;
	public float y;

	public Vector(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
