/*
 * Two text styles, NORMAL and BOLD.
 */
package com.jaltano.text;

public enum TextStyle {
  NORMAL, BOLD;
}
