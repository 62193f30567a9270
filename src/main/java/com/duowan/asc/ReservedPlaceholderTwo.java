/*
 * Defines an empty package-private class with no members or behavior.
 */
package com.duowan.asc;

class ReservedPlaceholderTwo {}
