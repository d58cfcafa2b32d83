/*
 * Stand-in for the BlurView library (no registry serves it); blurring is a renderer's work, so
 * this stand-in blurs nothing.
 */
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
