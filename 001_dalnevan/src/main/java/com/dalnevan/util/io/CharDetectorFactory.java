/*
 * Supplies detectors, letting each scan begin with its own state.
 */
package com.dalnevan.util.io;

public interface CharDetectorFactory {
  CharDetector detector();
}
