// Stand-in for the Bukkit API: a mutable 3D vector.
package org.bukkit.util;

/**
 * Unlike Bukkit's Vector, equals here is object identity, not a coordinate comparison.
 */
public class Vector {
    private double x, y, z;
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    public Vector normalize() { return multiply(1 / length()); }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    @Override public Vector clone() { return new Vector(x, y, z); }
}
