/*
 * Declares an empty public class with no members or state.
 */
package com.dortano.core.common.util

public class EmptyHolder
