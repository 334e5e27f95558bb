package dev.samp.sampphysics.riders.drawing;

/** One corner of a shadow quad: position, texture coordinates and packed colour. */
public record ShadowVertex(float x, float y, float z, float texU, float texV, int color) {}
