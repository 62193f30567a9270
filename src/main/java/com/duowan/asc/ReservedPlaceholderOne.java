/*
 * Declares an empty package-private class that holds no fields or methods.
 */
package com.duowan.asc;

class ReservedPlaceholderOne {}
