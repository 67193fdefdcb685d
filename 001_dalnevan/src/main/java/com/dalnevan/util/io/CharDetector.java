/*
 * Decides, one char at a time, whether a scan stops there.
 */
package com.dalnevan.util.io;

public interface CharDetector {
  public boolean detect(char c);
}
