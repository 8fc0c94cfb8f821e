/*
 * Declares an empty class with no fields or methods.
 */
package com.solrovia.vine;

public class ApplicationData {

}
