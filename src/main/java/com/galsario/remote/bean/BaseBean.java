/*
 * Declares an empty class with no fields or methods, so it adds no state or behavior to
 * subclasses.
 */
package com.galsario.remote.bean;

public class BaseBean {
}
