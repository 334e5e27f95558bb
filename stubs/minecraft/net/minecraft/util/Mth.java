// Stand-in for the game: only what this mod calls.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double lerp(double delta, double a, double b) {
        return a + delta * (b - a);
    }

    public static float lerp(float delta, float a, float b) {
        return a + delta * (b - a);
    }

    public static double atan2(double y, double x) {
        // Exact here, where the game computes a faster approximation from a table.
        return Math.atan2(y, x);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static boolean equal(double a, double b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static int randomBetweenInclusive(RandomSource random, int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
