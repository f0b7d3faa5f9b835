/*
 * Declares an empty class with no fields or methods.
 */
package com.mp.ju.they;

public class FindSearch {
}
