/*
 * Declares an empty class with no fields or methods.
 */
package com.drabetix.clapp.data;

public class PostResponse {
}
